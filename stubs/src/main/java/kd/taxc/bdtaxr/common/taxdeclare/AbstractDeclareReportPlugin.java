// Replacement of the base tax module: the base of a declaration report page. The page has the
// org and the period (fields org, skssqq, skssqz; page cache orgid, skssqq, skssqz as
// yyyy-MM-dd) and shows the report of the org and period in the container "tabcontent" (report
// form id tpo_declare_report, the stand-in's choice) with the request in the custom parameter
// "declareRequestData". Items of the toolbar "toolbarap": "viewdraft" opens the draft, "recalc"
// asks and then reloads the report from fresh data, "save" and "submit" save the report shown
// (submitting marks it submitted, then shows it again) and hand its cells to clientCallBackMethod.
// Subclasses say which report (template type, tax type, period kinds) and fill the page's static
// figures (calStaticData).
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.DeclareReportPlugin;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin {
    public static final String REPORT_FORM = "tpo_declare_report";
    public static final String REPORT_CONTAINER = "tabcontent";
    public static final String TOOLBAR = "toolbarap";
    public static final String DECLARE_MAIN = "tcvat_nsrxx";
    private static final String REPORT_PAGE = "reportpageid";

    public abstract void init();

    public abstract String getTaxType();

    public abstract String getTemplateType();

    /** The kinds of period the report is made for ("month", "season", "year"); the first is the default. */
    protected abstract String[] getTaxLimits();

    /** Sets the period on the page; a subclass calls initStartAndEndDate. */
    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams);

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    protected void calStaticData() {
    }

    protected void viewDraft() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgId = customParams.get("orgid");
        String org = orgId == null ? String.valueOf(RequestContext.get().getOrgId()) : String.valueOf(orgId);
        getPageCache().put("orgid", org);
        getModel().beginInit();
        getModel().setValue("org", orgObject(org));
        getModel().endInit();
        initPeriod(getModel(), getPageCache(), org, customParams);
        loadReport(false);
    }

    /**
     * Puts the period on the page: the one the page was opened with (custom parameters skssqq and
     * skssqz), else the period of the first tax limit that holds today, or with previous the one
     * before it.
     */
    protected void initStartAndEndDate(boolean previous) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Date start = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date end = DateUtils.stringToDate((String) customParams.get("skssqz"));
        if (start == null || end == null) {
            String[] limits = getTaxLimits();
            Date[] period = period(limits.length == 0 ? "month" : limits[0], new Date(), previous);
            start = period[0];
            end = period[1];
        }
        getModel().beginInit();
        getModel().setValue("skssqq", start);
        getModel().setValue("skssqz", end);
        getModel().endInit();
        getPageCache().put("skssqq", DateUtils.format(start));
        getPageCache().put("skssqz", DateUtils.format(end));
    }

    /** The month, season or year that holds the date, or the one before it. */
    public static Date[] period(String limit, Date date, boolean previous) {
        if ("year".equals(limit)) {
            Date d = previous ? DateUtils.addYear(date, -1) : date;
            return new Date[]{DateUtils.getFirstDateOfYear(d), DateUtils.getLastDateOfYear(d)};
        }
        if ("season".equals(limit)) {
            Date d = previous ? DateUtils.addMonth(date, -3) : date;
            return new Date[]{DateUtils.getFirstDateOfSeason(d), DateUtils.getLastDateOfSeason(d)};
        }
        Date d = previous ? DateUtils.addMonth(date, -1) : date;
        return new Date[]{DateUtils.getFirstDateOfMonth(d), DateUtils.getLastDateOfMonth(d)};
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (cacheOrgAndPeriod(e.getProperty().getName(), getModel(), getPageCache())) {
            loadReport(false);
        }
    }

    /** Keeps the page's org and period in the page cache when the changed field is one of them; true then. */
    public static boolean cacheOrgAndPeriod(String changed, IDataModel model, IPageCache cache) {
        if (!"org".equals(changed) && !"skssqq".equals(changed) && !"skssqz".equals(changed)) {
            return false;
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date start = (Date) model.getValue("skssqq");
        Date end = (Date) model.getValue("skssqz");
        cache.put("orgid", org == null ? null : String.valueOf(org.getPkValue()));
        cache.put("skssqq", start == null ? null : DateUtils.format(start));
        cache.put("skssqz", end == null ? null : DateUtils.format(end));
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewdraft".equals(evt.getItemKey())) {
            viewDraft();
        } else if ("save".equals(evt.getItemKey()) || "submit".equals(evt.getItemKey())) {
            saveReport("submit".equals(evt.getItemKey()));
        } else if ("recalc".equals(evt.getItemKey())) {
            getView().showConfirm("重新计算将按最新数据重新生成申报表，是否继续？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("recalc", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            loadReport(true);
        }
    }

    /**
     * Shows the report of the org and period: after the org's checks, in edit state while the
     * declaration is not submitted (billstatus blank or A), else for viewing; then the static figures.
     */
    protected void loadReport(boolean refresh) {
        String orgId = getPageCache().get("orgid");
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        if (orgId == null || start == null || end == null || !checkOrgTaxConfig(orgId, start, end)) {
            return;
        }
        String templateType = getTemplateType();
        DynamicObject main = getDeclareMain(orgId, start, end, templateType);
        getPageCache().put("cache_sbbid", main == null ? null : main.getString("id"));
        Map<String, Object> state = chooseDeclareFormByDataType(orgId, templateType, start, end);
        String billstatus = String.valueOf(state.getOrDefault("billstatus", ""));
        String operationStatus = billstatus.isEmpty() || "A".equals(billstatus) ? OperationStatus.EDIT.name() : OperationStatus.VIEW.name();
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(Long.parseLong(orgId));
        request.setSkssqq(start);
        request.setSkssqz(end);
        request.setTemplateType(templateType);
        request.setRefresh(refresh || main == null);
        Long templateId = DeclareServiceHelper.getTemplateId(request);
        getPageCache().put("templateid", templateId == null ? null : String.valueOf(templateId));
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        params.put("orgid", orgId);
        params.put("skssqq", start);
        params.put("skssqz", end);
        params.put("templatetype", templateType);
        params.put("declareRequestData", SerializationUtils.toJsonString(request));
        showDeclareForm(params, orgId, start, end, operationStatus);
        calStaticData();
    }

    /**
     * Saves the report shown (a submitted one is then shown again, for viewing) and hands its cells
     * to the page's clientCallBackMethod.
     */
    private void saveReport(boolean submit) {
        IFormView report = getView().getView(getPageCache().get(REPORT_PAGE));
        if (report == null) {
            return;
        }
        Map<String, String> data = DeclareReportPlugin.save(report, submit);
        getPageCache().put("cache_sbbid", report.getPageCache().get(FormulaService.SBBID));
        clientCallBackMethod(data, null);
        if (submit) {
            loadReport(false);
        }
    }

    /** Shows the report form in the report container. */
    protected void showDeclareForm(Map<String, Object> customParams, String orgid, String startDate, String endDate, String operationStatus) {
        FormShowParameter parameter = new FormShowParameter();
        getPageCache().put(REPORT_PAGE, parameter.getPageId());
        parameter.setFormId(REPORT_FORM);
        parameter.setStatus(OperationStatus.valueOf(operationStatus));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(REPORT_CONTAINER);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    /** Whether a report may be made for the org: it must be an approved, usable tax main body. */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        Boolean taxMain = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).getData();
        if (!Boolean.TRUE.equals(taxMain)) {
            getView().showErrorNotification("当前税务组织未审核或不可用，无法执行当前操作。");
            return false;
        }
        return true;
    }

    /** The declaration main record of the org, period and report type (entity tcvat_nsrxx). */
    public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        return QueryServiceHelper.queryOne(DECLARE_MAIN, "id,billstatus,declarestatus,datatype,type", new QFilter[]{
            new QFilter("org", "=", Long.valueOf(orgid)),
            new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)),
            new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)),
            new QFilter("type", "=", String.valueOf(type))});
    }

    /** The state of the period's declaration: declarestatus, billstatus, datatype (empty when none). */
    public Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate, String endDate) {
        DynamicObject main = getDeclareMain(orgid, startDate, endDate, type);
        Map<String, Object> state = new HashMap<>();
        state.put("declarestatus", main == null ? "" : main.getString("declarestatus"));
        state.put("billstatus", main == null ? "" : main.getString("billstatus"));
        state.put("datatype", main == null ? "" : main.getString("datatype"));
        return state;
    }

    /** The org as the page's org field holds it: the stored org, or one known by id only. */
    public static DynamicObject orgObject(String orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(orgId), "bos_org");
        if (org == null) {
            org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", Long.valueOf(orgId));
        }
        return org;
    }
}
