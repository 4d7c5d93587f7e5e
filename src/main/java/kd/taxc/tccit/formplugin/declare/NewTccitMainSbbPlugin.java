/*
 * Drives the annual enterprise income tax declaration form on top of the shared declare-report
 * base plugin, adding an optional pre-selection step, org checks and summary figures. When a
 * refresh is requested and there is no draft for this year, showDeclareForm looks for last year's
 * declared report and asks the user whether to pre-select. confirmCallBack then copies that
 * report's pre-select cell values into the request before showing the form. getTemplateType picks
 * the branch or standard template and caches the declare type, which clientCallBackMethod later
 * reads to choose between branch and head-office figures. The steps share state only through
 * page-cache keys such as orgid, skssqq, skssqz, reportId and formShowParam.
 */
package kd.taxc.tccit.formplugin.declare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareCellServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;
import kd.taxc.tccit.business.sbb.SbbQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 企业所得税年报
 *
 */
public class NewTccitMainSbbPlugin extends AbstractDeclareReportPluginNew {


    public void init() {
    }

    public void initPeriod(IDataModel dataModel, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // Ignores every argument and hands period setup to the base helper with the flag set to
        // true.
        initStartAndEndDate(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void showDeclareForm(Map<String, Object> customParams, String orgid, String startDate, String endDate, String operationStatus) {
        /**
         * 查看【汇算清缴草稿】里当前期间的年报草稿是否存在，如存在，按以往逻辑，不走预勾选，走初始化；如不存在，再弹框提示是否预勾选；
         */
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(String.valueOf(customParams.get("declareRequestData")), DeclareRequestModel.class);
        // Pre-selection is considered only when the request model parses and its refresh flag is
        // set; every other case goes straight to the base form.
        if (requestModel != null && requestModel.getRefresh()) {
            Date startDateTime = DateUtils.stringToDate2(startDate);
            Date endDateTime = DateUtils.stringToDate2(endDate);
            // Shifts both bounds of the period back one year, so a period ending in year N becomes
            // one ending in year N-1, which is then used to find the prior annual report.
            String lastYearStartDate = DateUtils.format(DateUtils.addYear(startDateTime, -1));
            String lastYearEndDate = DateUtils.format(DateUtils.addYear(endDateTime, -1));
            DynamicObject yearDraft = DraftService.getYearDgBill(Long.parseLong(orgid), startDateTime, endDateTime);
            // An existing year draft for this period takes priority, so the form opens from it and
            // no pre-selection prompt is shown.
            if (yearDraft != null) {
                super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
                return;
            }
            // 获取上一年度申报表数据
            Map<String, Object> extendParams = new HashMap<>(16);
            // Only a report whose status is declared counts as a source for pre-selection.
            extendParams.put("declarestatus", "declared");
            DynamicObject declareResult = YbnsrServiceHelper.queryYbnsrWithEx(orgid, "qysdsnb", lastYearStartDate, lastYearEndDate, extendParams);
            // Without a declared report for last year there is nothing to copy from, so the form
            // opens normally.
            if (declareResult == null) {
                super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
                return;
            }
            // The confirm dialog returns later in a separate event, so the report id, the original
            // show parameters and the operation status are cached here for confirmCallBack to
            // rebuild the form call.
            String reportId = String.valueOf(declareResult.get("id"));
            getPageCache().put("reportId", reportId);
            TreeUtils.putCache(getPageCache(), "formShowParam", customParams);
            getPageCache().put("operationStatus", operationStatus);
            // The callback id "select" is the value confirmCallBack matches to handle this prompt.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("select", this);
            String msg1 = ResManager.loadKDString("系统将根据上年申报事项对填报表单进行预勾选，确定继续吗 ？", "NewTccitMainSbbPlugin_0",
                    "taxc-tccit", new Object[]{});
            getView().showConfirm(msg1, MessageBoxOptions.OKCancel, confirmCallBacks);
        } else {
            super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
        }
    }

    /**
     * Builds a map holding exactly the pre-select cell keys, with values taken from currentMap. A
     * key missing from currentMap maps to null, and a null input gives an empty map.
     */
    protected Map<String, String> bussinessUpdateMap(Map<String, String> currentMap) {
        if (currentMap == null) {
            return new HashMap<>(0);
        }
        List<String> cellKeyList = YearReportPreSelectService.cellKeyList;
        Map<String, String> updaMap = new HashMap<>(cellKeyList.size());
        cellKeyList.forEach(e -> updaMap.put(e, currentMap.get(e)));
        return updaMap;
    }

    public String getTaxType() {
        return "qysds";
    }

    /**
     * Restricts this report to the annual period only.
     */
    protected String[] getTaxLimits() {
        return new String[]{"year"};
    }

    /**
     * Works out the declare company type from the cached org and period end and stores it under
     * sds_declaretype, which clientCallBackMethod reads later. Type "311" selects the branch
     * template.
     */
    public String getTemplateType() {
        String orgid = this.getPageCache().get("orgid");
        String skssqz = this.getPageCache().get("skssqz");
        String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
        this.getPageCache().put("sds_declaretype", declaretype);
        // 311 为分支机构，使用分支机构年报模板
        if ("311".equals(declaretype)) {
            return "qysdsnb_fzjg";
        }
        return "qysdsnb";
    }

    /**
     * Does nothing until org, period start and period end are all set on the model. It then shows
     * the summary panel that fits the cached declare type and recalculates that panel's figures.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        String declaretype = this.getPageCache().get("sds_declaretype");
        if (this.getModel().getValue("skssqq") != null && this.getModel().getValue("skssqz") != null
                && this.getModel().getValue("org") != null) {
            if ("311".equals(declaretype)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"summary2"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"summary1"});
                calStaticDataFzjg();
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"summary2"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"summary1"});
                calStaticDataZjg();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        // 处理预勾选确认
        String startdate = this.getPageCache().get("skssqq");
        String enddate = this.getPageCache().get("skssqz");
        String orgid = this.getPageCache().get("orgid");
        if ((orgid == null) || (startdate == null) || (enddate == null)) {
            return;
        }
        // Sets orgType from the cache key declaretype: "311" gives branch, and any other value,
        // including null, gives head.
        String declaretype = this.getPageCache().get("declaretype");
        if ("311".equals(declaretype)) {
            this.getPageCache().put("orgType", "branch");
        } else {
            this.getPageCache().put("orgType", "head");
        }
        // The existing report id is looked up before the base handler runs, so the recalc branch
        // below can delete its per-cell history.
        String sbbid = YbnsrService.queryYbnsrPre(orgid, "qysdsnb", startdate, enddate, 0);
        super.confirmCallBack(e);
        // 重新计算时删除历史数据
        String callBackId = e.getCallBackId();
        // History is deleted only for the recalc callback and only when a report id was found.
        if ("recalc".equals(callBackId) && StringUtils.isNotEmpty(sbbid)) {
            SbbQueryService.deleteDeclareHistoryByCell(sbbid);
        }
        if ("select".equals(callBackId)) {
            Map<String, Object> param = (Map<String, Object>) TreeUtils.getCache(getPageCache(), "formShowParam", Map.class);
            String operationStatus = this.getPageCache().get("operationStatus");
            // The answer is compared case-insensitively. Yes copies last year's pre-select cell
            // values into the request's business map, replacing any same-key entries, serialises
            // it back into the parameters, shows the form and then a success notice. Any other
            // answer shows the form with the parameters unchanged.
            if ("Yes".equalsIgnoreCase(e.getResultValue())) {
                // Reads the id cached by showDeclareForm. Long.parseLong throws if that key is
                // absent.
                Long reportId = Long.parseLong(this.getPageCache().get("reportId"));
                DeclareCellDataParamsDto paramsDto = new DeclareCellDataParamsDto();
                paramsDto.setSbbId(reportId);
                paramsDto.setCellKeys(YearReportPreSelectService.cellKeyList);
                TaxResult<Map> result = DeclareCellServiceHelper.getDeclareCellValueStr(paramsDto);
                Map<String, String> data = new HashMap<>((Map<? extends String, ? extends String>) result.getData());
                DeclareRequestModel requestModel = SerializationUtils.fromJsonString(String.valueOf(param.get("declareRequestData")), DeclareRequestModel.class);
                requestModel.getBusinessMap().putAll(data);
                param.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
                super.showDeclareForm(param, orgid, startdate, enddate, operationStatus);
                String msg = ResManager.loadKDString("填报表单预勾选完成。", "NewTccitMainSbbPlugin_1",
                        "taxc-tccit", new Object[]{});
                this.getView().showSuccessNotification(msg);
            } else {
                super.showDeclareForm(param, orgid, startdate, enddate, operationStatus);
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // The base handling runs first, and the save check below can still cancel the click
        // afterwards.
        super.beforeItemClick(evt);
        if ("save".equals(key)) {
            String orgid = this.getPageCache().get("orgid");
            // The check is skipped when no org is cached. Otherwise saving is cancelled unless the
            // org is a valid tax main entity.
            if (null != orgid && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid)).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NewTccitMainSbbPlugin_2",
                        "taxc-tccit", new Object[]{}));
                evt.setCancel(true);
            }
        }
    }

    // 校验组织的申报配置

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // With no org or period end the checks below cannot run, so the config is treated as
        // valid.
        if (orgid == null || skssqz == null) {
            return true;
        }
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
        // Type "312" blocks the declaration outright, before any further lookups.
        if ("312".equals(declareCompanyType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需独立申报！", "NewTccitMainSbbPlugin_3",
                    "taxc-tccit", new Object[]{}));
            return false;
        }
        // 获取当前组织的纳税人登记注册类型
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
        // 申报组织的纳税人类型
        String registertypeNumber = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
        if (StringUtils.isNotEmpty(registertypeNumber)) {
            if (registertypeNumber.startsWith("400")) {// 个体经营
                this.getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在基础资料修改企业登记注册类型", "NewTccitMainSbbPlugin_4",
                        "taxc-tccit", new Object[]{}));
                return false;
            }
        }
        if (taxMain != null) {
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
            // Blocks only when all three hold: the zero-declaration parameter is on, a qysds card
            // exists, and its levy type is hdzs.
            if (zerodeclare && qysdsCard != null && "hdzs".equals(qysdsCard.getString("levytype"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织当前征收方式不支持核定零申报。", "NewTccitMainSbbPlugin_5",
                        "taxc-tccit", new Object[]{}));
                return false;
            }
        }

        // 汇总机构相关逻辑校验
        DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "qysds", "2");
        if (orgGroupList.size() > 0) {
            // If a group row with declare "2" points to a tax org flagged istaxpayer "0", the
            // check fails.
            Optional<DynamicObject> first = orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
            if (first.isPresent()) {
                boolean exists = QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("id", "=", Long.valueOf(first.get().getLong("orgrow.orgid"))), new QFilter("istaxpayer", "=", "0")});
                if (exists) {
                    this.getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改汇总方案。", "NewTccitMainSbbPlugin_6", "taxc-tccit", new Object[]{}));
                    return false;
                }
            }
            // Finds which group members are tax orgs with status "0", reading their name and id
            // for the message below.
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id",
                    new QFilter[]{new QFilter("id", "in", orgGroupList.stream().map(s -> s.get("orgrow.orgid")).collect(Collectors.toList())), new QFilter("status", "=", "0")});
            // 三级组织被禁用时只提示，不阻止保存
            List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                // A status-"0" org outside level 3 blocks the save, and the message lists every
                // status-"0" member found, level-3 ones included. For example, level-2 A and
                // level-3 B both at status "0" fail with both names. If only B is found, the user
                // gets a tip and the method goes on to return true.
                Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if (exists.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "NewTccitMainSbbPlugin_7", "taxc-tccit", new Object[]{}));
                    for (DynamicObject object : bastaxTaxorgList) {
                        String format = String.format(ResManager.loadKDString("【%s】", "NewTccitMainSbbPlugin_8", "taxc-tccit", new Object[]{}), object.getString("name"));
                        builder.append(format);
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先修改汇总方案后同步更新分支机构分摊台账", "NewTccitMainSbbPlugin_10", "taxc-tccit", new Object[]{}));
                    this.getView().showErrorNotification(builder.toString());
                    return false;
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性", "NewTccitMainSbbPlugin_12", "taxc-tccit", new Object[]{}));
                }
            }

        }
        return true;
    }

    /**
     * 计算分支机构数据
     */
    protected void calStaticDataFzjg() {
        // Period bounds come from cache strings here, while calStaticDataZjg reads Date values
        // from the model.
        String orgid = this.getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        String sbbid = SbbQueryService.getSbbidStr(skssqq, skssqz, orgid, "qysdsnb_fzjg");
        // The declare type here is computed from the period start, unlike getTemplateType, which
        // uses the end.
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, startDate);
        this.getPageCache().put("declareCompanyType", declareCompanyType);
        // 无需独立填报的分支机构直接返回
        if (DeclareCompanyTypeUtils.noNeedApply(declareCompanyType, orgid, startDate, endDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需独立填报申报表。", "NewTccitMainSbbPlugin_11",
                    "taxc-tccit", new Object[]{}));
            this.getView().setVisible(Boolean.FALSE, new String[]{"summary1", "tabcontent"});
            return;
        }

        // Each figure falls back to zero when its source record or field is missing.
        this.getModel().setValue("ynssde", getYnssde(orgid, skssqq, skssqz));
        this.getModel().setValue("fpbl", getFpbl(orgid, skssqq, skssqz));
        this.getModel().setValue("fpsdse", getFpsdse(orgid, skssqq, skssqz));
        BigDecimal ybtsdse = getYbtsdse(orgid, skssqq, skssqz);
        BigDecimal sjsdse = getSjsdse(orgid, skssqq, skssqz);
        // 实缴所得税额为零时，取分支机构本期分摊应补退所得税额

        BigDecimal bqybtse;
        // Uses the actual-paid amount unless it is zero. For example, sjsdse 0 with ybtsdse 120
        // gives 120, while sjsdse 80 gives 80.
        if (sjsdse.compareTo(BigDecimal.ZERO) == 0) {
            bqybtse = ybtsdse;
        } else {
            bqybtse = sjsdse;
        }
        SbbQueryService.updateTaxDeclareMainBySbbid(sbbid, bqybtse);
    }

    /**
     * 计算总机构数据
     */
    protected void calStaticDataZjg() {
        // org, skssqq and skssqz are non-null here because clientCallBackMethod checks them before
        // calling this.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Date skssqq = (Date) this.getModel().getValue("skssqq");
        Date skssqz = (Date) this.getModel().getValue("skssqz");
        String endDate = DateUtils.format(skssqz);
        String orgid = org.getString("id");
        String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
        this.getPageCache().put("declareCompanyType", declareCompanyType);
        // This value is kept for the ratio below. bqybtse is filled by a second, identical lookup.
        BigDecimal sjynsdse = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse");
        this.getModel().setValue("bqybtse", getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse"));
        this.getModel().setValue("ynssde", getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "bnljsjyyjsdse"));
        BigDecimal bqjmse = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "bnybtsdse");
        this.getModel().setValue("bqjmse", bqjmse);
        BigDecimal yysr = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "yysr");
        // A zero revenue figure, which also happens for any type that getBqybtse does not handle,
        // shows "0.00%" and avoids dividing by zero.
        if (BigDecimal.ZERO.compareTo(yysr) == 0) {
            this.getModel().setValue("fpbl", "0.00%");
        } else {
            // Percentage rounded half-up to two places. For example, sjynsdse 25 and yysr 1000
            // give 25×100/1000, shown as "2.50%".
            String concat = sjynsdse.multiply(BigDecimal.valueOf(100L)).divide(yysr, 2, BigDecimal.ROUND_HALF_UP).toString().concat("%");
            this.getModel().setValue("fpbl", concat);
        }
        // Stores the bnybtsdse value, here bqjmse, back onto the main declaration for this org and
        // period.
        SbbQueryService.updateTaxDeclareMain(orgid, skssqq, skssqz, bqjmse);
    }


    /**
     * Reads one column from the A100000 sheet of the current report, but only for types 100, 210,
     * 220 and 230. Any other type returns zero without reading the sheet.
     */
    private BigDecimal getBqybtse(String orgid, Date skssqq, Date skssqz, String declareCompanyType, String column) {
        BigDecimal rst = BigDecimal.ZERO;
        String sbbid = SbbQueryService.getCurrentSbbid(orgid, skssqq, skssqz, 0);
        if (declareCompanyType.equals("100") || declareCompanyType.equals("220") || declareCompanyType.equals("230") || declareCompanyType.equals("210")) {
            return SbbQueryService.getQysdsA100000(sbbid, column);
        }
        return rst;
    }

    /**
     * Each branch getter queries the branch record on its own. A null record or null field gives
     * an empty Optional and so zero.
     */
    private BigDecimal getFpsdse(String orgid, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid))
                .map(s -> s.getBigDecimal("fpse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    private BigDecimal getFpbl(String orgid, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid))
                .map(s -> s.getBigDecimal("fpbl"))
                .orElseGet(() -> BigDecimal.ZERO);
    }


    /**
     * Takes the head-office ynsdse field and returns it as the value for ynssde.
     */
    private BigDecimal getYnssde(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZjgObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("ynsdse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * Queries the same record as getSjsdse but reads the branch's allocated payable-or-refundable
     * field. A missing record gives zero.
     */
    private BigDecimal getYbtsdse(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fzjgbqftybtsdse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * A missing record yields zero, which makes calStaticDataFzjg fall back to getYbtsdse's value.
     */
    private BigDecimal getSjsdse(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fsjybsdse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

}
