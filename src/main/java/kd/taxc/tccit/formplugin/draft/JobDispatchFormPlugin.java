/*
 * Dispatches the year calculation as a realtime background job when a button is clicked, and shows
 * the task's returned data once it ends. A click on btnjobdispatch calls dispatch, which builds
 * the job and shows the scheduler's progress form with a close callback. Closing that form
 * triggers the "taskcloseback" action, which closedCallBack routes to taskCallBack.
 */
package kd.taxc.tccit.formplugin.draft;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

import org.apache.commons.lang3.StringUtils;

public class JobDispatchFormPlugin extends AbstractFormPlugin {
    private static final String KEY_JOBDISPATCH = "btnjobdispatch";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_JOBDISPATCH});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        // The key comparison ignores case.
        if(StringUtils.equalsIgnoreCase(KEY_JOBDISPATCH, source.getKey())){
            this.dispatch();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(StringUtils.equals(closedCallBackEvent.getActionId(),"taskcloseback")){
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 分发任务
     */
    private void dispatch(){

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("tccit");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("test job");
        // A new random id is generated for every click, so each dispatch is a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.tccit.business.calc.YearCalcTask");
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("time",80);
        jobInfo.setParams(params);
        // This action id must match the one checked in closedCallBack, or the result is never
        // shown.
        CloseCallBack closeCallBack = new CloseCallBack(this,"taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度","JobDispatchFormPlugin_0","taxc-tccit"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The user may send the job to the background or stop it from the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.taxc.tccit.business.calc.YearCalcTaskClick");
        JobForm.dispatch(jobFormInfo,this.getView());
    }

    /**
     * 任务执行结果回调
     */
    private void taskCallBack(Object returnData){
        // Only a map holding a non-blank "taskinfo" JSON string is handled; any other return value
        // is ignored.
        if(returnData == null){
            return;
        }
        if(returnData instanceof Map){
            //判断是否有任务执行信息
            Map<String,Object> result = (Map<String,Object>)returnData;
            if(result.containsKey("taskinfo")){
                //反序列化任务执行信息
                String taskInfoStr = (String)result.get("taskinfo");
                if(StringUtils.isNotBlank(taskInfoStr)){
                    // The JSON string is deserialized into a TaskInfo; its data is shown only once
                    // the task has ended, and otherwise nothing is displayed.
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    //任务是否结束
                    if(taskInfo.isTaskEnd()){
                        String data = taskInfo.getData();
                        //任务返回数据
                        this.getView().showMessage(data);
                    }
                }
            }
        }
    }
}
