// Stand-in of the host platform: reads submitted jobs.
package kd.bos.schedule.api;

public interface JobDao {
    JobInfo get(String jobId);
}
