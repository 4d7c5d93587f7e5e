/*
 * Drives the annual corporate income tax policy confirmation bill (entity tccit_policy_confirm):
 * it ticks applicable tax matters, lists the declaration reports they call for, and keeps
 * shareholder dividend and head-office ratio inputs consistent. A new bill reads org and period
 * from the show parameters and stores them in the page cache, where later steps and callbacks read
 * them back. initCustom fills the report list, group-company tree, ratios and shareholder rows,
 * then may offer to pre-tick matters from last year's declared annual report, finishing in
 * confirmCallBack. propertyChanged regenerates the report list and saves after checkbox edits,
 * using the selectall_boolen parameter and the batchSelect cache key to hold off per-field work
 * during bulk changes, and rolls back invalid amounts or ratios. runEngine and deleteData serve
 * the engine model by creating or clearing the period's policy.
 */
package kd.taxc.tccit.formplugin.policy;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareCellServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.util.calculate.CalculateUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.batch.impl.HjBatchDraftService;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.draft.TypesProviderService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.enums.YearReportPreSelectEnum;
import kd.taxc.tccit.common.utils.BigDecimalUtils;
import kd.taxc.tccit.common.utils.LocalDateUtils;

/**
 * initCommonData and setChildVisible are not defined here and are inherited, and confirmCallBack
 * and afterBindData call the superclass version first.
 */
public class TccitPolicyPlugin extends AbstractPolicyPlugin implements IBillPlugin {

    /**
     * Entity saved by saveDatas, queried by initRate for the previous period's ratios, and passed
     * to initCommonData.
     */
    private static final String ENTITY = "tccit_policy_confirm";
    /**
     * Entry whose rows each hold one declaration report id in DECLARE_ID; initDeclare clears and
     * rebuilds it.
     */
    private static final String ENTRY_DECLARE = "entryentity";
    private static final String DECLARE_ID = "declareid";
    /**
     * Custom-parameter key that is present only while the selectall branch sets every box, so the
     * per-box branch in propertyChanged skips its regenerate-and-save step.
     */
    private static final String SELECTALL_BOOLEN = "selectall_boolen";
    /**
     * Checkbox fields for tax matters; a change to any of them regenerates the report entry and
     * saves unless a bulk change is in progress, and the selectall branch sets each of them to the
     * new value.
     */
    private static final String[] DRAFT_LIST = new String[]{
        "income1", "income2", "income3", "income4", "income5",
        "income6", "income7", "income8", "income9", "other5",
        "deduct1", "deduct2", "deduct3", "deduct4", "deduct5", "deduct6", "deduct7",
        "deduct8", "deduct9", "deduct10", "deduct11", "deduct12", "deduct13",
        "asset1", "asset2", "asset3",
        "other1", "other2", "other3", "incomeother",
        "other4", "other5", "other6", "other7", "other8",
        "tssx1", "deduct16", "tssxother",
        "spectz", "othertz",
        "yhsx1", "yhsx2", "yhsx3", "yhsx4", "yhsx5",
        "dksszbjtz",
        "assetexpense","taxcredit"
    };

    /**
     * Fields whose change saves the bill at once; of these only softtype also regenerates the
     * report entry.
     */
    private static final String[] CHANGE_LIST = new String[]{"deductway", "softtype","mbkstype","illegal"};

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // A missing orgid becomes "0"; the values are cached because initShareHolderEntryEntity
        // and confirmCallBack read org and period back from the page cache rather than from the
        // show parameters.
        String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        this.getPageCache().put("orgid", orgid);
        this.getPageCache().put("skssqq", skssqq);
        this.getPageCache().put("skssqz", skssqz);

        DynamicObject templateObject = TemplateUtilsOld.getTemplateObject("qysdsnb", DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        DynamicObject templateObjectDg = TemplateUtilsOld.getTemplateObject("qysdsnb_dg", DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        // Both the qysdsnb and qysdsnb_dg templates must exist for the period; if either is
        // missing only an error notification is shown and the rest of the setup still runs.
        if (null == templateObject || null == templateObjectDg) {
            getView().showErrorNotification(ResManager.loadKDString("未找到对应的历史申报表模板,请先配置申报模板", "TccitPolicyPlugin_0", "taxc-tccit", new Object[0]));
        }

        // setSoftTypeList also writes the suitable software enterprise type into softtype as a
        // side effect, before initCommonData runs.
        ComboEdit comboEdit = this.getControl("softtype");
        comboEdit.setComboItems(setSoftTypeList(orgid, skssqq, skssqz));
        //带入默认计算政策
        initCommonData(ENTITY, orgid, skssqq, skssqz, Boolean.TRUE);
        //是否存在违法记录
        getModel().setValue("illegal", InitIllegal(orgid, skssqq, skssqz));

        // When opened inside a parent page, this view's page id is stored in the parent's page
        // cache under childPageId.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            IPageCache parentCache = parentView.getService(IPageCache.class);
            parentCache.put("childPageId", this.getView().getPageId());
        }
    }

    @Override
    public void initialize() {
        // Registers packageData as the cell formatter of the shareholder grid gdentryentity.
        EntryGrid entryGrid = this.getControl("gdentryentity");
        entryGrid.addPackageDataListener(s -> packageData(s));
    }

    @Override
    public IPageCache getPageCache() {
        return super.getPageCache();
    }

    /**
     * Masks the nationality, ID type and ID number cells with "*" on rows whose fidtype is
     * "count", which is the value appendRow gives the remaining-shareholders total row; other
     * cells and rows keep their normal display.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        String key = columnDesc.getKey();//单元格标识和后面的判断有关用key来判断。
        DynamicObject d = e.getRowData();
        if (("nationality".equals(key) || "fidtype".equals(key) || "idnumber".equals(key)) && "count".equals(d.getString("fidtype"))) {
            e.setFormatValue("*");
        }
    }

    /**
     * Runs on each data bind; rebuilding the softtype items here also sets softtype again to the
     * currently suitable type when one is found, and setChildVisible then adjusts which parts can
     * be viewed or filled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        ComboEdit comboEdit = this.getControl("softtype");
        comboEdit.setComboItems(setSoftTypeList(orgid, skssqq, skssqz));

        //判别是否可查看/可填变色
        setChildVisible();
    }

    /**
     * Fills the period-dependent data in a fixed order: the report entry, the group-company tree,
     * the allocation ratios, then the shareholder rows. It then shifts both period bounds back one
     * year and looks for last year's annual report (qysdsnb) with status declared; if none exists
     * it stops without prompting, otherwise it caches the report id and asks whether to pre-tick
     * matters from it.
     */
    @Override
    public void initCustom(String orgid, String startDate, String endDate) {
        String declaretype = (String) this.getModel().getValue("declaretype");
        //带入可生成的预填数据
        initDeclare();
        initTreeentryentity(orgid, endDate);
        initRate(orgid, endDate, declaretype);
        initShareHolderEntryEntity();

        //预勾选
        String lastYearStartDate = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate2(startDate), -1));
        // Both bounds are formatted back to strings because the report lookup takes string dates.
        String lastYearEndDate = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate2(endDate), -1));
        Map<String, Object> extendParams = new HashMap<>(16);
        extendParams.put("declarestatus", "declared");
        DynamicObject result = YbnsrServiceHelper.queryYbnsrWithEx(orgid, "qysdsnb", lastYearStartDate, lastYearEndDate, extendParams);
        if (result == null) {
            return;
        }
        String reportId = String.valueOf(result.get("id"));
        // Cached because the user's answer arrives later in confirmCallBack, which parses this id
        // back from the page cache as a long.
        getPageCache().put("reportId", reportId);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("select", this);
        String msg1 = ResManager.loadKDString("系统将根据上年申报事项对涉税事项进行预勾选，确定继续吗？", "TccitPolicyPlugin_1", "taxc-tccit", new Object[0]);
        this.getView().showConfirm(msg1, MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * On "Yes", evaluates each YearReportPreSelectEnum rule against last year's report cells and
     * ticks every matter whose rule yields "true"; any other result leaves the box as it was, so
     * nothing gets unticked here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("Yes".equals(evt.getResultValue())) {
            Long reportId = Long.parseLong(getPageCache().get("reportId"));
            //查询单元格值
            DeclareCellDataParamsDto paramsDto = new DeclareCellDataParamsDto();
            paramsDto.setSbbId(reportId);
            // Each enum constant maps its report key to its selection rule, and every cell key
            // referenced in the rule is collected so all needed cell values come back in one
            // query.
            List<String> cellKeys = new ArrayList<>(YearReportPreSelectEnum.values().length);
            Map<String, String> formulas = new HashMap<>(YearReportPreSelectEnum.values().length);
            for (YearReportPreSelectEnum num : YearReportPreSelectEnum.values()) {
                formulas.put(num.getReportKey(), num.getSelectRule());
                cellKeys.addAll(CalculateUtil.getParamsKeyFromFormula(num.getSelectRule()));
            }
            paramsDto.setCellKeys(cellKeys);
            TaxResult<Map> result = DeclareCellServiceHelper.getDeclareCellValueStr(paramsDto);
            Map<String, String> data = new HashMap<>(result.getData());
            //重组计算公式
            Map<String, String> newFormulas = CalculateUtil.resetFormulas(data, formulas);
            // The cell values were substituted into the formulas just above; evaluating them gives
            // a map from field key to a string result.
            Map<String,String> calResult = CalculateUtil.getCalResult(newFormulas);

            //固定资产费用化金额
            Date lastYearStartDate = DateUtils.addYear(DateUtils.stringToDate2(getPageCache().get("skssqq")), -1);
            Date lastYearEndDate = DateUtils.addYear(DateUtils.stringToDate2(getPageCache().get("skssqz")), -1);
            // Last year's fixed-asset expensing sums decide assetexpense: if any row has a
            // non-zero zzje or taxamount it becomes "true", otherwise "false". With a null or
            // empty collection the key is left as the formulas set it, if they set it.
            DynamicObjectCollection objCollection = DraftService.getZctzExpenseSum(Long.parseLong(this.getPageCache().get("orgid")), lastYearStartDate, lastYearEndDate);
            if(null != objCollection && objCollection.size() > 0){
                String zlzc = "false";
                for(DynamicObject obj : objCollection){
                    if(obj.getBigDecimal("zzje").compareTo(BigDecimal.ZERO) != 0 || obj.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) != 0){
                        zlzc = "true";
                        break;
                    }
                }
                calResult.put("assetexpense",zlzc);
            }
            // While batchSelect is cached, the DRAFT_LIST branch of propertyChanged skips its
            // per-field regenerate-and-save, so ticking many boxes costs one initDeclare and one
            // save below instead of one per box.
            getPageCache().put("batchSelect","true");
            for (Map.Entry<String, String> entry : calResult.entrySet()) {
                if ("true".equals(entry.getValue())) {
                    this.getModel().setValue(entry.getKey(), true);
                }
            }
            getPageCache().remove("batchSelect");
            //重新刷一下已生成的申报表
            initDeclare();
            //保存数据
            String msg = ResManager.loadKDString("涉税事项预勾选完成。", "TccitPolicyPlugin_2", "taxc-tccit", new Object[0]);
            // The message passed here replaces the default save message on success.
            saveDatas(msg);
        }
    }

    /**
     * 初始化总机构分摊比例、财政集中分配比例、分支机构分摊比例
     *
     * @param orgid
     * @param endDate
     * @param declareType
     */
    private void initRate(String orgid, String endDate, String declareType) {
        // Looks up a previous period by shifting the first and last dates of endDate's year back
        // by the month difference between them, taking the month-end for the upper bound, and
        // queries a bill matching org, those exact bounds and declare type 210.
        Date startyear = DateUtils.getFirstDateOfYear(DateUtils.stringToDate(endDate));
        Date endyear = DateUtils.getLastDateOfYear(DateUtils.stringToDate(endDate));
        int monthDiff = DateUtils.getMonthDiff(startyear, endyear);
        Date s1 = DateUtils.addMonth(startyear, -monthDiff);
        Date s2 = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(endyear, -monthDiff));

        //仅申报类型为210时带入上一期间的比例，否则置零
        if ("210".equals(declareType)) {
            //查询上一期间的比例
            QFilter q1 = QFilter.of("orgid =? and startdate=? and enddate=? and declaretype = ?",
                    new Object[]{Long.parseLong(orgid), s1, s2, "210"});
            // When no earlier bill matches, defaults are used: head office 0.25, central fiscal
            // 0.25 and branches 0.5, which add up to 1. If a bill is found, its three stored
            // ratios are copied.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY,
                    "zjgftbl,czjzfpbl,fzjgftbl",
                    new QFilter[]{q1});
            this.getModel().setValue("zjgftbl", dynamicObject == null ? BigDecimal.valueOf(0.25) : dynamicObject.getBigDecimal("zjgftbl"));
            this.getModel().setValue("czjzfpbl", dynamicObject == null ? BigDecimal.valueOf(0.25) : dynamicObject.getBigDecimal("czjzfpbl"));
            this.getModel().setValue("fzjgftbl", dynamicObject == null ? BigDecimal.valueOf(0.5) : dynamicObject.getBigDecimal("fzjgftbl"));
        } else {
            // Declare types other than 210 get all three ratios set to zero.
            this.getModel().setValue("zjgftbl", BigDecimal.ZERO);
            this.getModel().setValue("czjzfpbl", BigDecimal.ZERO);
            this.getModel().setValue("fzjgftbl", BigDecimal.ZERO);
        }
    }

    /**
     * Reacts to field edits on the bill. Checkbox edits regenerate the report entry and save;
     * dividend and ratio edits are validated, and an invalid value is set back to its old value
     * with an error shown on the parent view. Each path that does not return early ends by sending
     * a form action to the parent view, including edits to fields handled by none of the branches.
     */
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();//属性标识
        if (Arrays.asList(DRAFT_LIST).contains(key)) {
            // Regeneration and save are skipped while the selectall branch or confirmCallBack is
            // setting many boxes; those callers do both once at the end.
            if (this.getView().getFormShowParameter().getCustomParams().get(SELECTALL_BOOLEN) == null && StringUtils.isEmpty(this.getPageCache().get("batchSelect"))) {
                initDeclare();
                saveDatas("");
            }
        }
        if (Arrays.asList(CHANGE_LIST).contains(key)) {
            if ("softtype".equals(key)) {
                initDeclare();
            }
            saveDatas("");
        }
        if ("selectall".equals(key)) {
            // The flag goes into the custom parameters before the loop because each setValue below
            // can come back into this method through the DRAFT_LIST branch; removing it afterwards
            // restores per-box saves.
            this.getView().getFormShowParameter().getCustomParams().put(SELECTALL_BOOLEN, Boolean.TRUE);
            ChangeData[] changeSet = e.getChangeSet();
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            Arrays.stream(DRAFT_LIST).forEach(s -> {
                this.getModel().setValue(s, newValue);
            });
            this.getView().getFormShowParameter().getCustomParams().remove(SELECTALL_BOOLEN);
            initDeclare();
            saveDatas("");
        }
        if ("curryeardividendsum".equals(key)) {
            ChangeData[] changeSet = e.getChangeSet();
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
            // Negative totals and totals that largeMaxValue flags are rolled back before anything
            // is spread over the shareholders.
            if (Objects.nonNull(newValue)) {
                // A null value skips this check. The dividend fill below then treats the total
                // as zero.
                if (newValue.compareTo(BigDecimal.ZERO) < 0 || BigDecimalUtils.largeMaxValue(newValue)) {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("录入金额不得为负数且不能超过13位整数", "TccitPolicyPlugin_3", "taxc-tccit", new Object[0]));
                    this.rollbackPropertyChange(e);
                    return;
                }
            }
            //自动填充 有小数点和无小数点都要自动填充
            DynamicObjectCollection gdentryentity = this.getModel().getEntryEntity("gdentryentity");
            // With no shareholder rows there is nothing to fill.
            if (CollectionUtils.isEmpty(gdentryentity)) {
                return;
            }
            // 按股权比例自动填充
            BigDecimal curryeardividendsum = Optional.ofNullable((BigDecimal) this.getModel().getValue("curryeardividendsum")).orElseGet(() -> BigDecimal.ZERO);
            BigDecimal tempSum = BigDecimal.ZERO;
            // 序号最大的行数据
            DynamicObject lastRow = gdentryentity.stream().max(Comparator.comparing(s -> s.getInt("seq"))).get();
            for (DynamicObject row : gdentryentity) {
                // 股权比例
                BigDecimal investRate = row.getBigDecimal("investrate").divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
                // 根据股权比例算出当前投资方分配金额
                BigDecimal amount = curryeardividendsum.multiply(investRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Values are written onto the row objects directly instead of through the model's
                // setValue, and the grid is refreshed with updateView afterwards.
                row.set("curryeardividend", row.get("seq").equals(lastRow.get("seq")) ? curryeardividendsum.subtract(tempSum) : amount);
                // 临时sum 用于最后一行算差值
                tempSum = tempSum.add(amount);
            }
            this.getView().updateView("gdentryentity");
        }
        // Keeps the per-shareholder amounts within the total. The edited amount must be
        // non-negative and within range; if the edited row is the last row by seq, the sum over
        // all rows must not exceed the total. In every case the rows other than the last must not
        // exceed it either, and the last row then receives the remainder.
        if ("curryeardividend".equals(key)) {
            // 判断是否是最后一行 是的话
            // 取当前投资方分配金额的合计, 不能超过当年分配股息
            // 校验是否为负数 录入的是否大于股息总额
            // 不是的话 无需处理
            ChangeData[] changeSet = e.getChangeSet();
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
            //更改了哪一行投资方的数据
            int rowIndex = changeSet[0].getRowIndex();
            //校验录入值合法性
            if (Objects.nonNull(newValue)) {
                if (newValue.compareTo(BigDecimal.ZERO) < 0 || BigDecimalUtils.largeMaxValue(newValue)) {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("录入金额不得为负数且不能超过13位整数", "TccitPolicyPlugin_3", "taxc-tccit", new Object[0]));
                    rollbackPropertyChange(e);
                    return;
                }
            }
            DynamicObjectCollection gdentryentity = this.getModel().getEntryEntity("gdentryentity");
            // 序号最大的行数据
            DynamicObject lastRow = gdentryentity.stream().max(Comparator.comparing(s -> s.getInt("seq"))).get();
            // 当年分配股息总额
            BigDecimal curryeardividendsum = Optional.ofNullable((BigDecimal) this.getModel().getValue("curryeardividendsum")).orElseGet(() -> BigDecimal.ZERO);
            // seq is one-based while rowIndex is zero-based, so rowIndex + 1 matching the highest
            // seq means the last row was edited; the sum then includes the new value already held
            // by the model.
            if (Objects.nonNull(lastRow) && (rowIndex + 1) == lastRow.getInt("seq")) {
                BigDecimal sumAmount = gdentryentity.stream()
                    .map(s -> s.getBigDecimal("curryeardividend"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                if (sumAmount.compareTo(curryeardividendsum) > 0) {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("录入金额的合计不得超过当年分配全部股东股息总额", "TccitPolicyPlugin_4", "taxc-tccit", new Object[0]));
                    rollbackPropertyChange(e);
                    return;
                }
            }

            //剔除最后一行投资方累计已分配的金额
            BigDecimal sumAmount = gdentryentity.stream()
                .filter(s -> !s.getString("seq").equals(lastRow.getString("seq")))
                .map(s -> s.getBigDecimal("curryeardividend"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: a total of 1000 with the rows before the last holding 300 and 500 sums to
            // 800 and passes; had they summed to 1100 the edit is rolled back.
            if (sumAmount.compareTo(curryeardividendsum) > 0) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("录入金额的合计不得超过当年分配全部股东股息总额", "TccitPolicyPlugin_4", "taxc-tccit", new Object[0]));
                rollbackPropertyChange(e);
                return;
            }

            // 最后一行填入剩余未分配的金额
            if (lastRow != null) {
                // Continuing the example, the last row becomes 1000 - 800 = 200. When the edited
                // row is itself the last row, its entered value is replaced by this remainder.
                lastRow.set("curryeardividend", curryeardividendsum.subtract(sumAmount));
                this.getView().updateView("gdentryentity");
            }
        }

        //字段修改校验，总机构分摊比例、财政集中分配比例须在0~1以内，且两者相加不得大于1
        if ("zjgftbl".equals(key) || "czjzfpbl".equals(key)) {
            // 总机构分摊比例
            BigDecimal zjgftbl = Optional.ofNullable((BigDecimal) this.getModel().getValue("zjgftbl")).orElseGet(() -> BigDecimal.ZERO);
            // 财政集中分配比例
            BigDecimal czjzfpbl = Optional.ofNullable((BigDecimal) this.getModel().getValue("czjzfpbl")).orElseGet(() -> BigDecimal.ZERO);

            // The model already holds the new value, so zjgftbl and czjzfpbl read above include
            // the edit being checked.
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            // 当前修改数据
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            //校验录入值合法性
            if (Objects.nonNull(newValue)) {
                // Each ratio must lie from 0 up to but not including 1; for example 1 itself is
                // rejected.
                if (newValue.compareTo(BigDecimal.ZERO) < 0 || newValue.compareTo(BigDecimal.ONE) >= 0) {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请输入0~1以内的数值", "TccitPolicyPlugin_5", "taxc-tccit", new Object[0]));
                    this.rollbackPropertyChange(e);
                    return;
                }
            }
            // 相加大于 1 校验
            BigDecimal sum = zjgftbl.add(czjzfpbl);
            // The two ratios may add up to exactly 1; 0.6 and 0.5 give 1.1 and the edit is rolled
            // back.
            if (sum.compareTo(BigDecimal.ONE) > 0) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("总机构分摊比例、财政集中分配比例、分支机构分摊比例相加大于1", "TccitPolicyPlugin_6", "taxc-tccit", new Object[0]));
                this.rollbackPropertyChange(e);
                return;
            }
        }


        //通知父页面刷新
        this.getView().sendFormAction(this.getView().getParentView());

    }

    /**
     * 保存数据
     *
     * @param msg
     */
    private void saveDatas(String msg) {
        // Saves the whole data entity through the save operation. On success the given message is
        // shown, or the default save message when it is blank; on failure only the first message
        // of the first validation error is shown.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", ENTITY,
            new DynamicObject[]{this.getModel().getDataEntity(true)},
            OperateOption.create());
        boolean success = operationResult.isSuccess();
        if (success) {
            msg = StringUtil.isBlank(msg) ? ResManager.loadKDString("保存成功。", "TccitPolicyPlugin_7", "taxc-tccit", new Object[0]) : msg;
            this.getView().showSuccessNotification(msg);
        } else {
            this.getView().showErrorNotification(operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
        }
    }

    /**
     * 带入分组企业分录
     */
    private void initTreeentryentity(String orgid, String endDate) {
        // Only declare types 210, 220 and 230 get the tree; one row is appended for each group
        // company that OrgGroupService returns for the org and endDate.
        String declaretype = (String) this.getModel().getValue("declaretype");
        //仅申报类型为210、220、230时带入
        if ("210".equals(declaretype)
            || "220".equals(declaretype)
            || "230".equals(declaretype)) {
            //查询组织分组企业
            DynamicObjectCollection objects = OrgGroupService.getOrgGroupDynamicObjects(orgid, endDate, "qysds", "2");

            DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
            DynamicObjectType dynamicObjectType = treeentryentity.getDynamicObjectType();

            // One new entry id is generated per group company, and map records the index at which
            // each orgrow.id was added. For a row after the first, pid is the id generated for the
            // earlier row whose orgrow.id equals this row's orgrow.pid, so a parent must come
            // before its children; with no earlier match pid stays null. Example: A with orgrow.id
            // 10, then B with orgrow.pid 10, gives B the pid pks[0].
            long[] pks = DBServiceHelper.genLongIds("tccit_policy_confirm.treeentryentity", objects.size());
            //用于维护父子关系的中间Map
            Map<Long, Integer> map = new HashMap<>(pks.length);
            //第一步
            this.getModel().beginInit();
            for (int i = 0; i < pks.length; i++) {
                //第二步
                map.put(objects.get(i).getLong("orgrow.id"), i);
                //第三步
                DynamicObject treeRow = new DynamicObject(dynamicObjectType);
                //分录id
                treeRow.set("id", pks[i]);
                //建立第一层次父子关系
                if (i != 0) {
                    Integer pidIndex = map.get(objects.get(i).getLong("orgrow.pid"));
                    treeRow.set("pid", pidIndex == null ? null : pks[pidIndex.intValue()]);
                }
                //明细入库
                int row = this.getModel().createNewEntryRow("treeentryentity", treeRow);
                //组织名称
                this.getModel().setValue("taxorg", objects.get(i).getLong("orgrow.orgid"), row);
                //纳税申报方式
                this.getModel().setValue("declaration", objects.get(i).getString("declare"), row);
                //股份比例
                this.getModel().setValue("shareid", objects.get(i).getString("share"), row);
                //跨地区经营汇总纳税企业类型
                this.getModel().setValue("kdqjyqylx", objects.get(i).getString("kdqjyqylx"), row);
            }
            // After init mode ends the grid is refreshed once and the tree is shown expanded.
            this.getModel().endInit();
            this.getView().updateView("treeentryentity");
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getView().getControl("treeentryentity");
            treeEntry.setCollapse(false);
        }
    }

    /**
     * 生成申报表
     */
    private void initDeclare() {
        // Asks TypesProviderService for the report types the current bill data calls for, then
        // clears the entry and adds one row per type, leaving out ids 22000001 and 22000002. The
        // entry is cleared even when no types come back, so it ends up empty then.
        DynamicObject dPolicy = this.getModel().getDataEntity(true);
        DynamicObjectCollection deList = TypesProviderService.getTypes(dPolicy, null, "sbb", "number");
        this.getModel().deleteEntryData(ENTRY_DECLARE);
        if (!deList.isEmpty()) {
            List<DynamicObject> collect = deList.stream().filter(s -> s.getLong("id") != 22000001L && s.getLong("id") != 22000002L).collect(Collectors.toList());

            this.getModel().beginInit();
            for (DynamicObject d : collect) {
                int index = this.getModel().createNewEntryRow(ENTRY_DECLARE);
                this.getModel().setValue(DECLARE_ID, d.getLong("id"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRY_DECLARE);
        }
    }

    /**
     * 构建软件企业类型下拉列表，并带入当期适用的类型
     *
     * @param orgid,startDate,endDate
     */
    private List<ComboItem> setSoftTypeList(String orgid, String startDate, String endDate) {
        // Takes the org's qualification entries of apitudetype "1" and lets findSuitOne choose the
        // one that fits the period. When none fits, or it has no companytype, the list comes back
        // empty and softtype is not changed. Otherwise softtype is set to that type's number and
        // the options are built from the companytype of every type-1 entry, loaded as
        // tpo_tccit_bizdef_entry, with projectname as label and number as value.
        List<ComboItem> list = new ArrayList<>();
        DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(Long.valueOf(orgid));
        //筛选资质类型为1的信息
        DynamicObjectCollection filter = new DynamicObjectCollection();
        apitudeEntryEntity.stream().filter(s -> s.getString("apitudetype").equals("1")).forEach(s -> filter.add(s));
        if (CollectionUtils.isEmpty(filter)) {
            return list;
        }
        //筛选合适的资质信息
        DynamicObject suitOne = ApitudeService.findSuitOne(filter, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        if (suitOne == null) {
            return list;
        }
        DynamicObject companytype = suitOne.getDynamicObject("companytype");
        if (companytype == null) {
            return list;
        }
        getModel().setValue("softtype", companytype.getString("number"));
        //查询复选列表
        List<Object> ids = filter.stream().map(s -> s.getDynamicObject("companytype")).map(s -> s.get("id")).collect(Collectors.toList());
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tpo_tccit_bizdef_entry"));
        Arrays.stream(load).forEach(s -> {
            list.add(getComboItem(s.getString("projectname"), s.getString("number")));
        });
        return list;
    }

    public static ComboItem getComboItem(String desc, String value) {
        return new ComboItem(new LocaleString(desc), value);
    }

    /**
     * 根据所属年度12月或第四季度的申报信息判断是否存在违法记录
     *
     * @param startDate,endDate
     */
    private boolean InitIllegal(String orgid, String startDate, String endDate) {
        // Looks at the declaration for December or for the fourth quarter of the year that
        // startDate falls in, as found by SbbQueryService. With no such declaration, or no detail
        // record, the result is false; otherwise it is the gjxzhjzhy flag from the tccit_qysds_zb
        // detail of the first record found.
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        //当前年度
        int yearOfDate = DateUtils.getYearOfDate(skssqq);
        Date lastYearBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 1));
        Date lastYearEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));
        Date lastQuarterBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 10, 1));
        Date lastQuarterEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));

        DynamicObjectCollection temp = SbbQueryService.getNsrxxObjectByMonthOrSeasonal(orgid, lastYearBegin, lastYearEnd, lastQuarterBegin, lastQuarterEnd);
        if (CollectionUtils.isEmpty(temp)) {
            return false;
        }
        String id = temp.get(0).getString("id");
        DynamicObject qysdsDetailObject = SbbQueryService.getQysdsDetailObject(id, "gjxzhjzhy", "tccit_qysds_zb");
        return Optional.ofNullable(qysdsDetailObject).map(s -> s.getBoolean("gjxzhjzhy")).orElseGet(() -> false);
    }

    // 股权页
    private void initShareHolderEntryEntity() {
        // Uses the orgid cached in afterCreateNewData. Shareholders are sorted by investrate
        // descending and only the top ten are kept; existing rows are deleted and rewritten in
        // init mode.
        String orgid = this.getPageCache().get("orgid");
        DynamicObjectCollection shareHolderEntry = ApitudeService.getShareHolderEntry(Long.valueOf(orgid));
        shareHolderEntry.sort(Comparator.comparing((DynamicObject d) -> d.getBigDecimal("investrate")).reversed());
        if (CollectionUtils.isEmpty(shareHolderEntry)) {
            return;
        }
        List<DynamicObject> collects = shareHolderEntry.stream().limit(10).collect(Collectors.toList());
        BigDecimal suminvestrate = collects.stream().map(s -> s.getBigDecimal("investrate")).reduce(BigDecimal.ZERO, BigDecimal::add);
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("gdentryentity");

        // If the kept rows add up to less than 100 percent, one extra row is created and filled by
        // appendRow after init mode ends; for example a top ten summing to 85 gives eleven rows,
        // the last with investrate 15.
        Boolean less100 = suminvestrate.compareTo(BigDecimal.valueOf(100L)) < 0;
        // 如果小于100，多填一行用于填 "其余股东合计"
        model.batchCreateNewEntryRow("gdentryentity", less100 ? collects.size() + 1 : collects.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : collects) {
            model.setValue("gdname", dynamicObject.getString("name"), rowIndex);
            model.setValue("fidtype", dynamicObject.getString("fidtype"), rowIndex);
            model.setValue("idnumber", dynamicObject.getString("idnumber"), rowIndex);
            model.setValue("investrate", dynamicObject.getBigDecimal("investrate"), rowIndex);
            model.setValue("nationality", dynamicObject.getDynamicObject("nationality"), rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("gdentryentity");
        if (less100) {
            appendRow(model, rowIndex);
        }
    }

    /**
     * 插入一行 其余股东合计
     *
     * @param model    数据模型
     * @param rowIndex 行索引
     */
    private void appendRow(IDataModel model, int rowIndex) {
        // Fills the extra remaining-shareholders total row: fidtype "count" makes packageData mask
        // its ID cells, investrate is 100 minus the rates already in the entry, and
        // curryeardividend is the dividend total minus the amounts already allocated.
        DynamicObjectCollection gdentryentity = this.getModel().getEntryEntity("gdentryentity");
        model.setValue("gdname", ResManager.loadKDString("其余股东合计", "TccitPolicyPlugin_8", "taxc-tccit", new Object[0]), rowIndex);
        model.setValue("fidtype", "count", rowIndex);
        model.setValue("idnumber", "", rowIndex);

        // 股权投资比例
        BigDecimal sumInvestrate = gdentryentity.stream()
            .map(s -> s.getBigDecimal("investrate"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("investrate", BigDecimal.valueOf(100).subtract(sumInvestrate), rowIndex);

        // 当年分配股息总额
        BigDecimal curryeardividendsum = (BigDecimal) this.getModel().getValue("curryeardividendsum");
        // 当前投资方已分配的金额
        BigDecimal sumAmount = gdentryentity.stream()
            .map(s -> s.getBigDecimal("curryeardividend"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 用当年分配股息总额剔除已分配的股息金额
        model.setValue("curryeardividend", curryeardividendsum.subtract(sumAmount), rowIndex);
        model.setValue("nationality", 0L, rowIndex);
    }

    /**
     * Writes the first change's old value back into the same field and row, undoing the edit in
     * the model.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

    /**
     * As the last step of the annual one-key generation, makes the period's policy as the annual
     * batch draft does.
     */
    @Override
    public void runEngine(EngineModel model) {
        // The org id must parse as a long; the two trailing arguments of createPolicy are passed
        // as null.
        new HjBatchDraftService().createPolicy(Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()), null, null);
    }

    /**
     * Clears the stored policy data of the engine model's org and period through
     * YearPolicyService; the org id must parse as a long.
     */
    @Override
    public void deleteData(EngineModel model) {
        //获取必要字段
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        //清除当前期间的数据
        YearPolicyService.clearCurrentPeriod(Long.parseLong(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
    }
}
