// Replacement of the base tax module: the base of a draft (working paper) page, a wizard of step
// pages. The page has the org and period (fields org, skssqq, skssqz, draftnumber; page cache
// orgid, skssqq, skssqz as yyyy-MM-dd, draftpurpose, status, focuspage, declarepageid,
// cache_billstatus) and shows the current step's page (form id from the declare page map, by step
// number) in the container "tabcontent". The draft bill (StatusUtils) holds the step reached and
// the bill status. Items of the toolbar "toolbarap": "next" (the current step must have its
// record and pass the subclass's checks; the engines run, the draft bill records the step (a new
// one numbered with getNumberPrefix), the next page shows), "forward", "recalc" (asks, then
// clears the draft and starts again at step 1), "refetch" (dispatches the recalculation task),
// "newjtd", "exportsheet". The recalculation task reports back through taskEndCallBack.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDraftPlugin extends AbstractFormPlugin {
    public static final String CONTENT = "tabcontent";
    public static final String TOOLBAR = "toolbarap";
    public static final String TASK_CALLBACK = "taskcloseback";
    private Map<String, String> declarePageMap = new LinkedHashMap<>();

    public abstract String getTemplateType();

    /** The kinds of period the draft is made for ("month", "season", "year"); the first is the default. */
    protected abstract String[] getTaxLimits();

    /** Shows the draft of the period (a subclass shows its first page). */
    protected abstract void loadData(Date startDate, Date endDate);

    /** The custom parameters of a step page. */
    public abstract Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage);

    public abstract boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage);

    /** The record a step saved (the draft's policy); without it the step cannot be left. */
    protected abstract DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate);

    protected abstract void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate);

    protected abstract void runEngineBeforeNextStep(DraftPluginDto draftPluginDto);

    protected void setDeclarePageMap(Map<String, String> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    protected Map<String, String> getDeclarePageMap() {
        return declarePageMap;
    }

    /** Whether the draft of the org and period may be loaded. */
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        return true;
    }

    protected void newJtd() {
    }

    public void export() {
    }

    protected String getJobName() {
        return getTemplateType();
    }

    /** The recalculation task class; without one there is nothing to dispatch. */
    protected String getTaskClassName() {
        return null;
    }

    public void taskEndCallBack(TaskInfo taskInfo) {
    }

    protected String getMsg() {
        return "重置底稿将清空原有底稿数据并重新计算，是否继续？";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object org = params.get("orgid");
        String orgId = org == null ? String.valueOf(RequestContext.get().getOrgId()) : String.valueOf(org);
        getPageCache().put("orgid", orgId);
        getPageCache().put("draftpurpose", String.valueOf(params.getOrDefault("draftpurpose", "nssb")));
        Date start = DateUtils.stringToDate((String) params.get("skssqq"));
        Date end = DateUtils.stringToDate((String) params.get("skssqz"));
        if (start == null || end == null) {
            String[] limits = getTaxLimits();
            if (limits.length == 0) {
                return;
            }
            Date[] period = AbstractDeclareReportPlugin.period(limits[0], new Date(), true);
            start = period[0];
            end = period[1];
        }
        getModel().beginInit();
        getModel().setValue("org", AbstractDeclareReportPlugin.orgObject(orgId));
        getModel().setValue("skssqq", start);
        getModel().setValue("skssqz", end);
        getModel().endInit();
        getPageCache().put("skssqq", DateUtils.format(start));
        getPageCache().put("skssqz", DateUtils.format(end));
        loadDraft();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (AbstractDeclareReportPlugin.cacheOrgAndPeriod(e.getProperty().getName(), getModel(), getPageCache())
                && isValidDateNoMsg((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"))) {
            loadDraft();
        }
    }

    /** Reads the draft of the org and period (number, bill status) and shows it. */
    private void loadDraft() {
        String orgId = getPageCache().get("orgid");
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        if (orgId == null || start == null || end == null || !doCustomInAfterCreateNewData(orgId, start, end)) {
            return;
        }
        DynamicObject draft = queryDraftBillObject(getTemplateType(), orgId, start, end, getPageCache().get("draftpurpose"));
        getPageCache().put("cache_billstatus", draft == null ? "A" : draft.getString("billstatus"));
        getPageCache().put("status", draft == null || draft.getString("status").isEmpty() ? "1" : draft.getString("status"));
        getModel().beginInit();
        getModel().setValue("draftnumber", draft == null ? null : draft.getString("billno"));
        getModel().endInit();
        loadData(DateUtils.stringToDate(start), DateUtils.stringToDate(end));
    }

    protected DynamicObject queryDraftBillObject(String templateType, String orgId, String skssqq, String skssqz, String draftpurpose) {
        return StatusUtils.queryOne(templateType, orgId, skssqq, skssqz, draftpurpose);
    }

    /** The step the wizard has reached: the page cache's "status", else the draft's, else "1". */
    private String currentStatus(String orgId, String skssqq, String skssqz) {
        String status = getPageCache().get("status");
        if (status == null || status.isEmpty()) {
            DynamicObject draft = queryDraftBillObject(getTemplateType(), orgId, skssqq, skssqz, getPageCache().get("draftpurpose"));
            status = draft == null ? "" : draft.getString("status");
        }
        return status.isEmpty() ? "1" : status;
    }

    protected boolean isValidDateNoMsg(Date startDate, Date endDate) {
        return startDate != null && endDate != null && !startDate.after(endDate);
    }

    /**
     * Shows the page of a step in the content container and sets the buttons for it; the page is
     * "readonly" once the draft bill has left the saved status "A" (submitted, audited).
     */
    protected void showInnerTbPage(String focuspage, String orgId) {
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        Map<String, Object> params = createCustomParams(orgId, start, end, currentStatus(orgId, start, end), focuspage);
        params.put("orgid", orgId);
        params.put("skssqq", start);
        params.put("skssqz", end);
        params.put("focuspage", focuspage);
        params.putIfAbsent("draftpurpose", getPageCache().get("draftpurpose"));
        params.putIfAbsent("readonly", !"A".equals(getPageCache().get("cache_billstatus")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(declarePageMap.get(focuspage));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(CONTENT);
        parameter.setCustomParams(params);
        getPageCache().put("focuspage", focuspage);
        getPageCache().put("declarepageid", parameter.getPageId());
        getView().showForm(parameter);
        setButtonVisible(focuspage);
    }

    /** "forward" on every step but the first, "next" on every step but the last. */
    protected void setButtonVisible(String focuspage) {
        int page = Integer.parseInt(focuspage);
        getView().setVisible(page > 1, "forward");
        getView().setVisible(page < declarePageMap.size(), "next");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String orgId = getPageCache().get("orgid");
        String focus = getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage");
        switch (evt.getItemKey()) {
            case "next":
                nextStep(orgId, focus);
                break;
            case "forward":
                showInnerTbPage(String.valueOf(Integer.parseInt(focus) - 1), orgId);
                break;
            case "recalc":
                getView().showConfirm(getMsg(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("recalc", this));
                break;
            case "refetch":
                dispatch(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"), getPageCache().get("declaretype"), "refetch", Boolean.TRUE, focus);
                break;
            case "newjtd":
                newJtd();
                break;
            case "exportsheet":
                export();
                break;
            default:
                break;
        }
    }

    private void nextStep(String orgId, String focus) {
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        String next = String.valueOf(Integer.parseInt(focus) + 1);
        String status = currentStatus(orgId, start, end);
        if (queryDynamicObject(focus, getTemplateType(), orgId, start, end) == null) {
            getView().showErrorNotification("请先保存当前步骤的数据。");
            return;
        }
        if (!checkBeforeNextStep(orgId, start, end, status, next)) {
            return;
        }
        runEngineBeforeNextStep(new DraftPluginDto(orgId, start, end, status, next));
        boolean advance = Integer.parseInt(status) < Integer.parseInt(next);
        if (advance) {
            saveDraftBill(orgId, start, end, next);
        }
        showInnerTbPage(next, orgId);
        if (advance) {
            getPageCache().put("status", next);
        }
    }

    /**
     * Records the step reached on the draft bill before the step's page shows (that page writes
     * its results to the bill); a new bill is numbered with the page's prefix, and the number shown.
     */
    private void saveDraftBill(String orgId, String start, String end, String step) {
        String purpose = getPageCache().get("draftpurpose");
        boolean isNew = queryDraftBillObject(getTemplateType(), orgId, start, end, purpose) == null;
        DynamicObject bill = StatusUtils.createStatus(getTemplateType(), orgId, start, end, step, purpose, getPageCache().get("accountorg"));
        if (isNew) {
            bill.set("billno", bill.getString("billno").replace("X", getNumberPrefix()));
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        getModel().beginInit();
        getModel().setValue("draftnumber", bill.getString("billno"));
        getModel().endInit();
    }

    /** The prefix of a new draft bill's number (in place of the "X" of a generated number). */
    protected String getNumberPrefix() {
        return "X";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = getPageCache().get("orgid");
            String start = getPageCache().get("skssqq");
            String end = getPageCache().get("skssqz");
            deleteAllDraftData(getTemplateType(), orgId, start, end);
            StatusUtils.updateStatus(getTemplateType(), orgId, start, end, "1", getPageCache().get("draftpurpose"));
            getPageCache().put("status", "1");
            showInnerTbPage("1", orgId);
        }
    }

    /**
     * Dispatches the recalculation task of the draft. Its parameters: orgid, skssqq, skssqz,
     * declaretype, calcType, focuspage, templatetype, draftpurpose. When it has ended, a completed
     * task goes to taskEndCallBack and a failed one is reported.
     */
    protected void dispatch(String orgId, String startdate, String enddate, String declaretype, String calcType, Boolean canBackground, String focusPage) {
        String taskClass = getTaskClassName();
        if (taskClass == null) {
            return;
        }
        JobInfo job = new JobInfo();
        job.setId(UUID.randomUUID().toString());
        job.setName(getJobName());
        job.setAppId(getView().getFormShowParameter().getAppId());
        job.setJobType(JobType.REALTIME);
        job.setTaskClassname(taskClass);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgId);
        params.put("skssqq", startdate);
        params.put("skssqz", enddate);
        params.put("declaretype", declaretype);
        params.put("calcType", calcType);
        params.put("focuspage", focusPage);
        params.put("templatetype", getTemplateType());
        params.put("draftpurpose", getPageCache().get("draftpurpose"));
        job.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(job);
        jobFormInfo.setCaption(getJobName());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, TASK_CALLBACK));
        jobFormInfo.setCanBackground(Boolean.TRUE.equals(canBackground));
        JobForm.dispatch(jobFormInfo, getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (TASK_CALLBACK.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Object text = ((Map<?, ?>) e.getReturnData()).get("taskinfo");
            if (text instanceof String) {
                TaskInfo task = SerializationUtils.fromJsonString((String) text, TaskInfo.class);
                if (TaskStatusConstant.COMPLETED.equals(task.getStatus())) {
                    taskEndCallBack(task);
                } else if (task.isTaskEnd()) {
                    getView().showErrorNotification(task.getDesc());
                }
            }
        }
    }
}
