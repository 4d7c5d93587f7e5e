// Stand-in of the host platform: the kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
