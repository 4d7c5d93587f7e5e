/*
 * Computes and displays per-rule asset summary amounts for one organisation and tax period. On
 * form creation, afterCreateNewData may call calc, which deletes the period's stored
 * tccit_assets_summary rows. Unless the policy turns the feature off, calc then writes one row per
 * matching asset rule, taking the amount from tccit_assets_detail. initData reads those rows back
 * in item-number order into the entryentity grid and appends a total row. A click on a linked
 * amount opens a modal detail dialog, and the Observer overrides let an engine recalculate, delete
 * or build the same link parameters without the grid.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 资产减值准备金
 */
public class AssetsReserveFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * Form id of the modal detail dialog opened by showForm for both grid hyperlinks and
     * engine-built link parameters.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String NAME = "name";

    /**
     * Book amount column; calc writes the same value into both this and NSTZJE, so the two start
     * out equal.
     */
    public static final String ZZJE = "zzje";

    public static final String NSTZJE = "nstzje";

    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";
    /**
     * Item numbers that the engine maps to tccit_assets_detail; calc drops every rule whose item
     * number is not in this set.
     */
    private Set<String> itemtypes ;

    public AssetsReserveFormPlugin() {
        // Built once per plugin instance, so each calc filters against the same snapshot of the
        // mapping.
        itemtypes = YearAccEngine.getEntityItemMapping().get("tccit_assets_detail").stream().collect(Collectors.toSet());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without this registration, clicks on linked cells in entryentity would not reach
        // hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // Recalculation is optional; when canReCalc refuses, initData simply shows whatever rows
        // are already stored for the period.
        if(canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs after calc so that the rows just saved are the ones read back.
        this.initData();

    }

    private void initData() {
        // 报表获取数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid and the period bounds arrive as strings; a missing or non-numeric orgid makes
        // parseLong throw NumberFormatException.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq=DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz=DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        String selectFields = ITEM_NO + "," + RULEID + "," + NAME + "," + ITEM_TYPE + "," + ZZJE + "," +NSTZJE;
        // Rows come back sorted by ITEM_NO, which calc numbers 1..n in rule order, so grid order
        // follows that numbering.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_assets_summary", selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO);
        // With no stored rows the method returns before clearing the grid, so no total row is
        // added and any existing entries stay.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One extra row is reserved for the total; with 3 summary rows the grid gets 4, with
        // indices 0-2 for data and 3 for the total.
        model.batchCreateNewEntryRow("entryentity", query.size()+1);
        // 获取分录对象
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // Values are written through the type's properties with setValueFast, which is why the
        // grid is refreshed explicitly with updateView afterwards.
        DynamicObjectType dot = entryentity.getDynamicObjectType();

        int rowIndex = 0;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            // 获取本行数据实体对象
            DynamicObject dataEntity = entryentity.get(rowIndex);
            // 依次设置字段属性值
            dot.getProperty(ITEM_NO).setValueFast(dataEntity, dynamicObject.getString(ITEM_NO));
            dot.getProperty(RULEID).setValueFast(dataEntity, dynamicObject.getLong(RULEID));
            dot.getProperty(NAME).setValueFast(dataEntity, dynamicObject.getString(NAME));
            // Both amount columns hold text rounded half-up to two decimals, not numbers.
            dot.getProperty(ZZJE).setValueFast(dataEntity, formatData(dynamicObject, ZZJE,dynamicObject.getString(RULEID)));
            dot.getProperty(NSTZJE).setValueFast(dataEntity, formatData(dynamicObject, NSTZJE,dynamicObject.getString(RULEID)));

            // The total adds the raw, unrounded book amounts and rounds only once in
            // appendCountRow; for example, 1.004 + 2.004 = 3.008 shows as 3.01, while rounding
            // each row first would give 3.00.
            totalAmount =totalAmount.add(dynamicObject.getBigDecimal(ZZJE));
            rowIndex = rowIndex + 1;
        }
        // 视图刷新分录
        this.getView().updateView("entryentity");
        // After the loop rowIndex equals query.size(), which is exactly the spare row reserved
        // above.
        appendCountRow(query.size(), model, rowIndex, totalAmount);
    }

    private void appendCountRow(int size, IDataModel model, int rowIndex, BigDecimal totalAmount) {
        String text = DataFormat.formatMicrometer(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        // The total row continues the numbering at size+1, and ruleid 0 leaves it tied to no rule.
        model.setValue("itemno", size+1, rowIndex);
        model.setValue("ruleid", 0L, rowIndex);
        model.setValue("name", ResManager.loadKDString("合计", "AssetsReserveFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        // Only the book amount cell gets the <nolink> prefix; the adjustment cell shows the same
        // total without it.
        model.setValue("zzje", "<nolink>"+text, rowIndex);
        model.setValue("nstzje", text, rowIndex);
    }

    /**
     * 计算当期汇总数据并保存
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        // 报表获取数据
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq=DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz=DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // Deletion happens before the policy check, so a period whose policy turns the feature off
        // ends up with no stored rows at all.
        clearCurrentPeriod(orgid, skssqq, skssqz);

        Object policy = customParams.get("policy");
        // A missing policy still calculates; only a policy whose asset3 flag is false skips,
        // returning null, which calcSummery and afterCreateNewData both ignore.
        if(policy != null && !((DynamicObject)policy).getBoolean("asset3")) {
            return null;
        }

        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist=(List<String>) customParams.get("orglist");
        // orglist holds organisation ids as strings and must be present; shared and
        // organisation-specific asset rules are fetched for all of them.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);// 获取资产类规则
        // Rules with no item, or whose item number is outside itemtypes, are discarded before
        // numbering starts, so ITEM_NO stays gapless.
        sellRuleList = sellRuleList.stream().filter(s->s.getDynamicObject("item") != null && itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_assets_summary");
            //写入记录
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(NAME, rule.getString("name"));
            dynamicObject.set(RULEID, rule.getLong("id"));
            dynamicObject.set(ITEM_TYPE, rule.getDynamicObject("item").getString("number"));
            BigDecimal income = getAmount(customParams, ZZJE, rule.getDynamicObject("item").getString("number"), rule.getString("id"));
            dynamicObject.set(ZZJE, income);
            dynamicObject.set(NSTZJE, income);

            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);

            sum.add(dynamicObject);
        }
        // All rows are saved in one call; when no rule matches, an empty array is passed and
        // nothing is stored.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));// 计算结果入库

        return sum;
    }

    private String formatData(DynamicObject dynamicObject, String columnType,String ruleId) {
        return DataFormat.formatMicrometer(dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * 清除当期的数据，以便重新计算保存
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // Removes every summary row for this organisation whose period start and end both match
        // exactly; rows for overlapping but different periods stay.
        DeleteServiceHelper.delete("tccit_assets_summary", new QFilter[]{orgFilter, dateFilter});//先删除再保存
    }

    /**
     * 获取当期数据账面金额
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber, String ruleid) {
        // The amount is looked up in tccit_assets_detail by rule id alone, with no column or row
        // type.
        return getCellAmount(customParams, null, entrytype, null,null,Long.valueOf(ruleid), "tccit_assets_detail");
    }

    /**
     * 列超链接
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The rule id is passed on as both ruleid and itemnumber in the dialog parameters.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These entries are put into the form's own custom-parameter map, which is then handed to
        // the dialog as its parameters.
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_assets_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opened modal and in ADDNEW status, carrying the prepared parameter map.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves only; the grid is not reloaded here.
        this.calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq=DateUtils.stringToDate(model.getStartDate());
        Date skssqz=DateUtils.stringToDate(model.getEndDate());
        // Uses the same organisation and exact-date scope as calc's own deletion.
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the book amount column is treated as a linked cell for every entry name.
        return Sets.newHashSet(ZZJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Builds the same parameter set as hyperLinkClick, but from the supplied row instead of a
        // grid click.
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", "tccit_assets_detail");
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

}
