// Stand-in of the host platform: dispatches a job from a form. The job's task runs at once
// (standin.Tasks); meanwhile the progress form (sch_taskprogress) is shown on the dispatching
// view, the job's click class gets a click on each progress report and at the end, and when the
// task has ended the progress form returns {"taskinfo": <TaskInfo JSON>} and closes, which fires
// the job's close callback on the dispatching view.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import standin.FormHost;
import standin.Tasks;

public class JobForm {
    public static final String PROGRESS_FORM = "sch_taskprogress";

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        TaskInfo task = Tasks.submit(job);
        String progressPageId = null;
        if (view != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(PROGRESS_FORM);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            if (jobFormInfo.getCaption() != null) {
                parameter.setCaption(jobFormInfo.getCaption());
            }
            parameter.getCustomParams().put("ServiceAppId", job.getAppId());
            parameter.getCustomParams().put("sch_taskid", task.getId());
            parameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
            view.showForm(parameter);
            progressPageId = parameter.getPageId();
        }
        AbstractTaskClick click = view == null ? null : newClick(jobFormInfo.getClickClassName());
        if (click != null) {
            click.init(jobFormInfo, view, task.getId(), progressPageId);
        }
        boolean[] cleared = {false};
        RuntimeException[] clickError = {null};
        Consumer<TaskInfo> toClick = t -> {
            if (click == null || cleared[0]) {
                return;
            }
            ClickEventArgs args = new ClickEventArgs();
            try {
                click.click(args);
            } catch (RuntimeException e) {
                clickError[0] = e;
                cleared[0] = true;
                return;
            }
            cleared[0] = args.isClearTask();
        };
        Tasks.execute(job, task, toClick);
        if (clickError[0] != null) {
            throw clickError[0];
        }
        if (click != null) {
            click.release();
        }
        IFormView progress = progressPageId == null ? null : view.getView(progressPageId);
        if (progress != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("taskinfo", SerializationUtils.toJsonString(task));
            progress.returnDataToParent(result);
            FormHost.close(progress);
        }
    }

    private static AbstractTaskClick newClick(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return (AbstractTaskClick) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the click class " + className, e);
        }
    }
}
