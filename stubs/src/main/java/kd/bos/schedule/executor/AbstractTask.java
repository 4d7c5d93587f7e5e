// Stand-in of the host platform: the base of a scheduled task class. The scheduler
// (standin.Tasks) gives it its task id and runs execute; feedback goes to the task's record.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import standin.Tasks;

public abstract class AbstractTask {
    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Reports progress (percent) with a text; custom data, when given, becomes the task's data. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Tasks.feedback(taskId, progress, desc, customData);
    }

    /** Sets the task's data, which the click class and the dispatching form read back. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        Tasks.feedback(taskId, null, null, customData);
    }

    /** The stand-in runs a task at once, to its end; nobody can ask it to stop. */
    public boolean isStop() {
        return false;
    }

    public void stop() {
        throw new KDException("The task " + taskId + " was stopped.");
    }
}
