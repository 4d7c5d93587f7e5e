// Stand-in of the host platform: reads task runs from the scheduler's records (entity sch_task in
// the in-memory store, written by standin.Tasks; fields id, job (the sch_job object), status,
// progress, desc, data, dispatchtime).
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import standin.Store;
import standin.Tasks;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        DynamicObject row = Store.find(Tasks.TASK, taskId);
        if (row == null) {
            return null;
        }
        TaskInfo task = new TaskInfo();
        task.setId(row.getString("id"));
        task.setJobId(row.getString("job.id"));
        task.setStatus(row.getString("status"));
        task.setProgress(row.getInt("progress"));
        task.setDesc(row.getString("desc"));
        String data = row.getString("data");
        task.setData(data.isEmpty() ? null : data);
        return task;
    }
}
