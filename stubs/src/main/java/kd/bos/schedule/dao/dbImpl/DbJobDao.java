// Stand-in of the host platform: reads submitted jobs from the scheduler's records (entity
// sch_job in the in-memory store, written by standin.Tasks; fields id, name, appid,
// runbyuserid, runbylang, taskclassname, params as JSON text).
package kd.bos.schedule.dao.dbImpl;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import standin.Store;
import standin.Tasks;

public class DbJobDao implements JobDao {
    @Override
    public JobInfo get(String jobId) {
        DynamicObject row = Store.find(Tasks.JOB, jobId);
        if (row == null) {
            return null;
        }
        JobInfo job = new JobInfo();
        job.setId(row.getString("id"));
        job.setName(row.getString("name"));
        job.setAppId(row.getString("appid"));
        job.setJobType(JobType.REALTIME);
        job.setRunByUserId(row.getLong("runbyuserid"));
        job.setRunByLang(row.getString("runbylang"));
        job.setTaskClassname(row.getString("taskclassname"));
        String params = row.getString("params");
        job.setParams(params.isEmpty() ? null : JSON.parseObject(params));
        return job;
    }
}
