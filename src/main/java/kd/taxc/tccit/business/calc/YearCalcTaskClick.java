package kd.taxc.tccit.business.calc;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Click handler of the annual recalculation task: while the task runs it shows the progress form
 * once; when the task has ended the task is cleared. The result goes back to the dispatching form
 * through the progress form's close callback.
 */
public class YearCalcTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        // An ended task is cleared instead of showing its progress again.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
        } else {
            showProgressForm();
        }
    }

    private void showProgressForm() {
        // Repeated clicks while the task runs open the progress form only once.
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
                showParameter.setCaption(getJobFormInfo().getCaption());
            }
            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            showParameter.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(getJobFormInfo()));
            showParameter.getCustomParams().put("sch_taskid", getTaskId());
            // The dispatching form's close callback is passed on, so it receives the result when
            // the progress form closes.
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            getMainView().showForm(showParameter);
            setProgressPageId(showParameter.getPageId());
        }
    }

    @Override
    public boolean release() {
        return queryTask().isTaskEnd();
    }
}
