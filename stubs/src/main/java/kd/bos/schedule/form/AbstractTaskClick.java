// Stand-in of the host platform: the base of a task's click class. JobForm makes one per
// dispatched job and calls click on the task's progress and at its end; it reaches the
// dispatching form's view through getMainView.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String taskId;
    private String progressPageId;

    void init(JobFormInfo jobFormInfo, IFormView mainView, String taskId, String progressPageId) {
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.taskId = taskId;
        this.progressPageId = progressPageId;
    }

    public void click(ClickEventArgs e) {
    }

    /** Whether the click class is no longer needed: by default once the task has ended. */
    public boolean release() {
        TaskInfo taskInfo = queryTask();
        return taskInfo == null || taskInfo.isTaskEnd();
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null && mainView != null && mainView.getView(progressPageId) != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
