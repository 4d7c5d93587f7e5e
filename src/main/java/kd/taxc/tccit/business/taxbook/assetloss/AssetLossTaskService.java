/*
 * Prevents two runs for the same tax org and month. The job name, built from org id and month,
 * identifies the run. queryTaskId finds the most recently dispatched scheduler task with that
 * name. While that task has not ended, checkOnlyOneTaskRun throws a KDBizException naming the user
 * who started the job.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssetLossTaskService {
    /**
     * Returns normally when no task has this name, the task cannot be found, or its status is an
     * end status.
     */
    public void checkOnlyOneTaskRun(Long orgId, Date period) {
        String taskId = queryTaskId(orgId, period);
        if (EmptyCheckUtils.isNotEmpty(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo != null) {
                if (!TaskStatusConstant.isEnd(taskInfo.getStatus())) {
                    String jobId = taskInfo.getJobId();
                    JobDao jobDao = new DbJobDao();
                    JobInfo jobInfo = jobDao.get(jobId);
                    long userId = jobInfo.getRunByUserId();
                    // Looks up the single user who ran the job, and puts the name of the first
                    // returned entry into the message.
                    List<Map<String, Object>> userInfos = UserServiceHelper.get(Collections.singletonList(userId));
                    throw new KDBizException(String.format(ResManager.loadKDString("用户%s正在同步此数据，请稍后再试。", "AssetLossTaskService_0", "taxc-tccit", new Object[0]), userInfos.get(0).get("name")));
                }
            }
        }
    }

    private String queryTaskId(long orgId, Date period) {
        String jobName = getJobName(orgId, period);
        QFilter q1 = new QFilter("job.name", "=", jobName);
        // Sorted by dispatch time, newest first, so only the latest run with this name is checked.
        DynamicObjectCollection tasks = QueryServiceHelper.query("sch_task", "id", new QFilter[]{q1}, "dispatchtime desc");
        if (EmptyCheckUtils.isNotEmpty(tasks)) {
            return tasks.get(0).getString("id");
        }
        return null;
    }

    /**
     * queryTaskId matches on this exact text, so changing the format or its resource string
     * changes which tasks are found.
     */
    public String getJobName(long orgId, Date period) {
        return String.format(ResManager.loadKDString("资产损失税前扣除台账生成任务：【%1$s】在【%2$s】期间", "AssetLossTaskService_1", "taxc-tccit", new Object[0]), orgId, DateUtils.formatMonth(period));
    }
}
