// Stand-in of the host platform: one run of a job, as the scheduler records it (status,
// progress, the task's custom data as JSON).
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private String status;
    private int progress;
    private String desc;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return TaskStatusConstant.isEnd(status);
    }
}
