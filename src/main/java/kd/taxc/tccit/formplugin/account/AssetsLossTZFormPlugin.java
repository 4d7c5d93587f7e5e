/*
 * Builds, stores and shows the asset-loss tax adjustment summary for one organization and tax
 * period. When new data is created, the plugin may first recompute: calc deletes the period's
 * saved summary rows, reads each asset-loss rule's amounts from the detail entity through
 * getCellAmount, derives tax base, loss amount and adjustment, and saves one summary row per rule.
 * initData then reads the saved rows, ordered by item number, into the grid and appends a total
 * row. Clicking a hyperlink in an amount cell opens a modal detail dialog. The overridden engine
 * and observer methods let other code recompute, clear a period, or build drill-down parameters.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 企业所得税资产损失纳税调整汇总表
 */
public class AssetsLossTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * These keys name both the summary entity fields and the grid columns, so one constant serves
     * the query, the save and the grid.
     */
    public static final String ITEM_NO = "itemno";
    public static final String RULEID = "ruleid";
    public static final String NAME = "name";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ZZJE = "zzje";
    public static final String RESERVEVERIFY = "reserveverify";
    public static final String INCOME_SUM = "incomesum";
    public static final String DISPOSAL_INCOME = "disposalincome";
    public static final String DAMAGES_INCOME = "damagesincome";
    public static final String ASSETS_BASE = "assetsbase";
    public static final String ORIGINAL = "original";
    public static final String SUM_DEPRECIATE = "sumdepreciate";
    public static final String ABNORMAL_INCOME = "abnormalincome";
    public static final String ASSETS_LOSS_AMOUNT = "assetslossamount";
    public static final String NSTZJE = "nstzje";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    /**
     * Sets the order in which amount columns are written for each row and summed for the total
     * row.
     */
    private List<String> columns = Lists.newArrayList(ZZJE, RESERVEVERIFY, INCOME_SUM, DISPOSAL_INCOME, DAMAGES_INCOME,
            ASSETS_BASE, ORIGINAL, SUM_DEPRECIATE, ABNORMAL_INCOME, ASSETS_LOSS_AMOUNT, NSTZJE);
    /**
     * Maps an entered amount column to the detail entry type used for drill-down; derived columns
     * such as incomesum, assetsbase, assetslossamount and nstzje have no entry, so they map to
     * null.
     */
    private Map<String, String> projects = new HashMap<String, String>() {{
        put(ZZJE, "assetsloss");
        put(RESERVEVERIFY, "assetsreserveverify");
        put(DISPOSAL_INCOME, "assetsdisposalincome");
        put(DAMAGES_INCOME, "assetsdamagesincome");
        put(ORIGINAL, "assetsoriginal");//资产损失数据录入-固定资产原值
        put(SUM_DEPRECIATE, "assetssumdepreciate");//资产损失数据录入-固定资产累计折旧
        put(ABNORMAL_INCOME, "assetsabnormalincome");//资产损失数据录入-其他非正常收入
    }};
    /**
     * Computed when the plugin is constructed; calc drops any rule whose item number is not in
     * this set.
     */
    private Set<String> itemtypes = YearAccEngine.getEntityItemMapping().get("tccit_assets_loss_detail").stream().collect(Collectors.toSet());

    @Override
    public void registerListener(EventObject e) {
        // Without this listener, clicks on grid hyperlinks would not reach hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // calc later reads the "policy" entry from this same map.
        OpenDraftService.getPolicyCustomer(customParams);
        // A recompute replaces the stored summary; initData then runs either way and shows
        // whatever is saved for the period.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * 加载汇总数据
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The custom params must hold orgid, skssqq and skssqz as strings; a non-numeric orgid
        // makes parseLong throw.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        String selectFields = "itemno,ruleid,name,itemtype,zzje,reserveverify,incomesum,disposalincome,damagesincome,assetsbase,original,sumdepreciate,abnormalincome,assetslossamount,nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_assets_loss_summary", selectFields, new QFilter[]{orgFilter, dateFilter}, "itemno");
        // With no saved rows the grid is left as it is, and no total row is added.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One row more than the query returns, reserved for the total row.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {

            DynamicObject dynamicObject = query.get(i);
            DynamicObject dataEntity = entryentity.get(rowIndex);
            long ruleId = dynamicObject.getLong("ruleid");
            // Item number, rule, name and type are rewritten for each column; only the column's
            // own value changes, stored as formatted text.
            for (String columnType : columns) {

                dot.getProperty(ITEM_NO).setValueFast(dataEntity, rowIndex + 1);
                dot.getProperty("ruleid").setValueFast(dataEntity, ruleId);
                dot.getProperty("name").setValueFast(dataEntity, dynamicObject.getString("name"));
                dot.getProperty("itemtype").setValueFast(dataEntity, dynamicObject.getString("itemtype"));
                dot.getProperty(columnType).setValueFast(dataEntity, formatData(ruleId, columnType, dynamicObject.getBigDecimal(columnType)));
            }
            rowIndex++;
        }

        this.getView().updateView("entryentity");

        // rowIndex now equals query.size(), the index of the reserved extra row.
        appendCountRow(query, model, rowIndex);
    }

    /**
     * 合计
     *
     * @param query    数据库数据
     * @param model    前端数据模型
     * @param rowIndex 最后一行
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // Rule id 0 marks this row as the total, so formatData takes its total-row branch.
        columns.stream().forEach(column -> {
            model.setValue("itemno", rowIndex + 1, rowIndex);
            model.setValue("ruleid", 0L, rowIndex);
            model.setValue("name", ResManager.loadKDString("合计", "AssetsLossTZFormPlugin_0", "taxc-tccit"), rowIndex);
            model.setValue("itemtype", "", rowIndex);
            model.setValue(column, formatData(0L, column, getSum(query, column)), rowIndex);
        });
    }

    /**
     * 指定字段合计值
     *
     * @param query 数据库数据
     * @param name  字段
     * @return 合计值
     */
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // Adds from zero, e.g. values 100.50 and 200 give 300.50.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 数据格式化
     *
     * @param ruleId     规则id（0为合计行）
     * @param columnType 列
     * @param data       原始数据
     * @return 格式化后的数据
     */
    private String formatData(Long ruleId, String columnType, BigDecimal data) {
        StringBuilder link = new StringBuilder("<nolink>");
        // Rounds half-up to two places, e.g. 1234.565 becomes "1234.57", before thousands
        // separators are added.
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        // Only the total row uses this branch: its entered-amount columns get the "<nolink>"
        // prefix, while derived columns and every detail row get plain formatted text.
        if (ruleId == 0) {
            if (Arrays.asList(INCOME_SUM, ASSETS_BASE, ASSETS_LOSS_AMOUNT, NSTZJE).contains(columnType)) {
                return DataFormat.formatMicrometer(text);
            }
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }
        return DataFormat.formatMicrometer(text);
    }

    /**
     * 计算数据。并保存数据库
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {

        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        // The period is cleared before the policy check, so when asset2 is off the period ends up
        // with no summary rows and null is returned.
        clearCurrentPeriod(orgid, skssqq, skssqz);
        Object policy = customParams.get("policy");

        // A missing policy does not stop the calculation; only a policy whose asset2 flag is false
        // does.
        if (policy != null && !((DynamicObject) policy).getBoolean("asset2")) {
            return null;
        }

        DynamicObjectCollection sum = new DynamicObjectCollection();
        // 1.取分享结果和当前组织填报组织明细数据
        List<String> orglist = (List<String>) customParams.get("orglist");
        // 2.按RuleTypeEnum过滤
        // 3.只保留项目属于资产损失明细表的规则
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);
        // Rules without an item, or whose item number is outside itemtypes, produce no summary
        // row.
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null && itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());

        int index = 0;
        for (DynamicObject rule : sellRuleList) {

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_assets_loss_summary");
            String itemnumber = rule.getDynamicObject("item").getString("number");
            String ruleId = rule.getString("id");

            // Incremented before use, so the first saved row gets item number 1.
            index++;
            // 序号
            dynamicObject.set(ITEM_NO, index);
            // 项目名称
            dynamicObject.set(NAME, rule.getString("name"));
            // 规则id
            dynamicObject.set(RULEID, rule.getLong("id"));
            // 项目编码
            dynamicObject.set(ITEM_TYPE, itemnumber);

            //资产损失数据录入-损失金额（计算引用）
            BigDecimal loss = getAmount(customParams, "assetsloss", itemnumber, ruleId);
            dynamicObject.set(ZZJE, loss);

            //资产损失数据录入-冲回已税前扣除准备金
            BigDecimal assetsreserveverify = getAmount(customParams, "assetsreserveverify", itemnumber, ruleId);
            dynamicObject.set(RESERVEVERIFY, assetsreserveverify);

            //资产损失数据录入-处置收入
            BigDecimal disposalincome = getAmount(customParams, "assetsdisposalincome", itemnumber, ruleId);
            //资产损失数据录入-赔偿收入
            BigDecimal damagesincome = getAmount(customParams, "assetsdamagesincome", itemnumber, ruleId);
            // Income total is disposal plus damages income, e.g. 100 + 50 = 150.
            BigDecimal incomeSum = disposalincome.add(damagesincome);
            dynamicObject.set(INCOME_SUM, incomeSum);
            dynamicObject.set(DISPOSAL_INCOME, disposalincome);
            dynamicObject.set(DAMAGES_INCOME, damagesincome);


            //资产损失数据录入-固定资产原值
            BigDecimal original = getAmount(customParams, "assetsoriginal", itemnumber, ruleId);
            dynamicObject.set(ORIGINAL, original);
            //资产损失数据录入-固定资产累计折旧
            BigDecimal sumdepreciate = getAmount(customParams, "assetssumdepreciate", itemnumber, ruleId);
            dynamicObject.set(SUM_DEPRECIATE, sumdepreciate);
            //资产损失数据录入-其他非正常收入
            BigDecimal abnormalincome = getAmount(customParams, "assetsabnormalincome", itemnumber, ruleId);

            //计税基础 = 原值 - 累计折旧 + 其他非正常收入
            BigDecimal assetsBase = original.subtract(sumdepreciate).add(abnormalincome);
            dynamicObject.set(ASSETS_BASE, assetsBase);
            dynamicObject.set(ABNORMAL_INCOME, abnormalincome);

            //资产损失金额 = 计税基础 - 收入合计；纳税调整金额 = 账载金额 - 资产损失金额
            BigDecimal lossAmount = assetsBase.subtract(incomeSum);
            dynamicObject.set(ASSETS_LOSS_AMOUNT, lossAmount);
            dynamicObject.set(NSTZJE, loss.subtract(lossAmount));
            // For special cases the reserve write-back is added, e.g. 600 + 30 − 500 = 130 instead
            // of 100.
            if (isSpecialRule(itemnumber, orgid)) {
                dynamicObject.set(NSTZJE, loss.add(assetsreserveverify).subtract(lossAmount));
            }
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }

        // All rows are saved in one call after the loop; the returned collection holds the same
        // objects.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    /**
     * 是否按特殊规则计算纳税调整（特殊项目且特殊行业）
     *
     * @param itemnumber 项目
     * @param orgid      组织ID
     * @return 是否特殊
     */
    private boolean isSpecialRule(String itemnumber, Long orgid) {
        // The item must be one of these six numbers before the tax main data is looked up, so
        // other items skip the query.
        boolean b1 = Arrays.asList("70103080101", "70103080102", "70103080103",
                "70103080104", "70103080105", "7010311").contains(itemnumber);
        if (!b1) {
            return false;
        }
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        // A failed lookup or one with no data is treated as not special.
        if (result != null && result.isSuccess() && result.getData() != null) {
            return isSpecialCompany(result.getData());
        }
        return false;
    }

    /**
     * 判断纳税主体的行业编码是否属于特殊行业（6621、6622、6623、6631、6632、6635），
     * 特殊行业下相关项目的纳税调整金额需加上冲回已税前扣除准备金。
     *
     * @param taxMain 纳税主体
     * @return 是否特殊行业
     */
    private Boolean isSpecialCompany(DynamicObject taxMain) {
        // Compares the number of the codeandname reference against the six listed industry codes.
        String number = taxMain.getString("codeandname.number");
        if (Lists.newArrayList("6621", "6622", "6623", "6631", "6632", "6635").contains(number)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 清空当前期间数据
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        // Deletes only rows matching the organization and the exact period start and end.
        DeleteServiceHelper.delete("tccit_assets_loss_summary", new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * 获取资产损失数据录入指定列指定行数据
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber, String ruleid) {
        // The other getCellAmount arguments are null; only entry type, rule id and detail entity
        // name narrow the lookup.
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_assets_loss_detail");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // For a derived column, projects yields null, so the dialog gets a null entry type.
        customParams.put("entrytype", projects.get(evt.getFieldName()));
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        // The item number parameter is given the rule id, the same as in createParams.
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_assets_loss_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * 展示界面
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opened modal in add-new status, carrying the custom params that hyperLinkClick has
        // filled.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recomputes and saves only; the grid is not reloaded here.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the same period that calc clears, taking org and dates from the engine model
        // instead of the form params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // These seven columns are the entered amounts, the same set as the keys of projects.
        return Sets.newHashSet(ZZJE, RESERVEVERIFY, DISPOSAL_INCOME, DAMAGES_INCOME, ORIGINAL, SUM_DEPRECIATE, ABNORMAL_INCOME);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same keys as hyperLinkClick, but takes the rule id from the given row rather
        // than from the grid model.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", "tccit_assets_loss_detail");
        customParams.put("entrytype", projects.get(column));
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
