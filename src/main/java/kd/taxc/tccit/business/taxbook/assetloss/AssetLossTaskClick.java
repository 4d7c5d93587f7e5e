/*
 * Handles the user's click on the asset-loss task. When the task has ended, it clears the task and
 * shows the "message" value that AssetLossTask stored as custom data. While the task still runs,
 * it opens the scheduler's progress form as a modal, at most once at a time.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class AssetLossTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            String data = taskInfo.getData();
            if (EmptyCheckUtils.isNotEmpty(data)) {
                // The task data is the JSON form of the map that AssetLossTask sends, so the text
                // is read under the same key.
                Map<String, String> customs = SerializationUtils.fromJsonString(data, Map.class);
                String message = customs.get("message");
                getMainView().showMessage(message);
            }
        } else {
            showProgressForm();
        }
    }

    private void showProgressForm() {
        // Only one progress form is opened. Its page id is recorded afterwards, so later clicks
        // see that it exists.
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
                showParameter.setCaption(getJobFormInfo().getCaption());
            }
            // The app id, serialized job info and task id let the progress form find and follow
            // this task.
            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", getTaskId());
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            getMainView().showForm(showParameter);
            setProgressPageId(showParameter.getPageId());
        }
    }
    @Override
    public boolean release() {
        TaskInfo taskInfo = queryTask();
        return taskInfo.isTaskEnd();
    }
}
