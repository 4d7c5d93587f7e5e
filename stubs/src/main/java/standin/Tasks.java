// Stand-in of the host platform: the scheduler. A submitted job and its task run are recorded in
// the store (sch_job, sch_task); the task class runs at once, in this thread, and its feedback
// updates the task's record and goes to a listener (JobForm's click class).
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public final class Tasks {
    public static final String JOB = "sch_job";
    public static final String TASK = "sch_task";
    private static final Map<String, TaskInfo> TASKS = new HashMap<>();
    private static final Map<String, Consumer<TaskInfo>> LISTENERS = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> FEEDBACK = new HashMap<>();
    private static final Map<String, Throwable> ERRORS = new HashMap<>();

    private Tasks() {
    }

    /** Runs a task class as the host runs a job submitted by the signed-in user; returns the report. */
    public static Map<String, Object> run(String taskClass, Map<String, Object> params) {
        JobInfo job = job(taskClass, params);
        TaskInfo task = submit(job);
        execute(job, task, null);
        return report(task);
    }

    /**
     * Runs a task class as a form dispatches it (JobForm.dispatch on the view): the click class
     * hears its progress and end, and the close call back gets the task's end; returns the report.
     */
    public static Map<String, Object> dispatch(String taskClass, Map<String, Object> params, String clickClass,
            CloseCallBack callBack, IFormView view) {
        JobInfo job = job(taskClass, params);
        JobFormInfo info = new JobFormInfo(job);
        info.setClickClassName(clickClass);
        info.setCloseCallBack(callBack);
        JobForm.dispatch(info, view);
        for (TaskInfo task : TASKS.values()) {
            if (job.getId().equals(task.getJobId())) {
                return report(task);
            }
        }
        return null;
    }

    private static JobInfo job(String taskClass, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setId(UUID.randomUUID().toString());
        job.setName(taskClass);
        job.setJobType(JobType.REALTIME);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByLang(RequestContext.get().getLang());
        job.setTaskClassname(taskClass);
        job.setParams(params);
        return job;
    }

    /** Records the job and a new, scheduled task run of it. */
    public static TaskInfo submit(JobInfo job) {
        DynamicObject row = new DynamicObject(DynamicObjectType.of(JOB));
        row.set("id", job.getId());
        row.set("name", job.getName());
        row.set("appid", job.getAppId());
        row.set("runbyuserid", job.getRunByUserId());
        row.set("runbylang", job.getRunByLang());
        row.set("taskclassname", job.getTaskClassname());
        row.set("params", job.getParams() == null ? null : JSON.toJSONString(job.getParams()));
        Store.put(row);
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(job.getId());
        task.setStatus(TaskStatusConstant.SCHEDULED);
        DynamicObject taskRow = new DynamicObject(DynamicObjectType.of(TASK));
        taskRow.set("id", task.getId());
        taskRow.set("job", row);
        taskRow.set("dispatchtime", new Date());
        Store.put(taskRow);
        TASKS.put(task.getId(), task);
        FEEDBACK.put(task.getId(), new ArrayList<>());
        record(task);
        return task;
    }

    /**
     * Runs the job's task class to its end. The parameters reach the task as the host stores
     * them, through JSON. A task that throws ends FAILED; the error goes into the report.
     */
    public static void execute(JobInfo job, TaskInfo task, Consumer<TaskInfo> listener) {
        AbstractTask runner;
        try {
            runner = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the task class " + job.getTaskClassname(), e);
        }
        runner.setTaskId(task.getId());
        if (listener != null) {
            LISTENERS.put(task.getId(), listener);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        if (job.getParams() != null) {
            params.putAll(JSON.parseObject(JSON.toJSONString(job.getParams())));
        }
        task.setStatus(TaskStatusConstant.RUNNING);
        record(task);
        try {
            runner.execute(RequestContext.get(), params);
            task.setStatus(TaskStatusConstant.COMPLETED);
            task.setProgress(100);
        } catch (Throwable e) {
            task.setStatus(TaskStatusConstant.FAILED);
            task.setDesc(String.valueOf(e.getMessage()));
            ERRORS.put(task.getId(), e);
        }
        record(task);
        notify(task);
        LISTENERS.remove(task.getId());
    }

    /** A task's feedback: progress (percent) and text, and its custom data; nulls leave a part unchanged. */
    public static void feedback(String taskId, Integer progress, String desc, Map<String, Object> data) {
        TaskInfo task = TASKS.get(taskId);
        if (task == null) {
            return;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        if (progress != null) {
            task.setProgress(progress);
            task.setDesc(desc);
            entry.put("progress", progress);
            entry.put("desc", desc);
        }
        if (data != null) {
            task.setData(JSON.toJSONString(data));
            entry.put("data", data);
        }
        FEEDBACK.get(taskId).add(entry);
        record(task);
        notify(task);
    }

    /** What the report shows of a task run: status, progress, feedback in order, data, error. */
    public static Map<String, Object> report(TaskInfo task) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", task.getId());
        out.put("status", task.getStatus());
        out.put("progress", task.getProgress());
        out.put("desc", task.getDesc());
        out.put("feedback", FEEDBACK.get(task.getId()));
        out.put("data", task.getData() == null ? null : JSON.parse(task.getData()));
        Throwable error = ERRORS.get(task.getId());
        if (error != null) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("type", error.getClass().getName());
            err.put("message", error.getMessage());
            out.put("error", err);
        }
        return out;
    }

    private static void record(TaskInfo task) {
        DynamicObject row = Store.find(TASK, task.getId());
        row.set("status", task.getStatus());
        row.set("progress", task.getProgress());
        row.set("desc", task.getDesc());
        row.set("data", task.getData());
    }

    private static void notify(TaskInfo task) {
        Consumer<TaskInfo> listener = LISTENERS.get(task.getId());
        if (listener != null) {
            listener.accept(task);
        }
    }
}
