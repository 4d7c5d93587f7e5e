// Stand-in of the host platform: the statuses of a task run.
package kd.bos.schedule.api;

public class TaskStatusConstant {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";

    public static boolean isEnd(String status) {
        return COMPLETED.equals(status) || FAILED.equals(status) || ABORTED.equals(status);
    }
}
