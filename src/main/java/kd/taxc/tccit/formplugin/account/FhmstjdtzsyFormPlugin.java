/*
 * Builds and shows a summary grid for one org and tax period, backed by stored rows of
 * tccit_dg_b105037_sum. When the form opens, afterCreateNewData may rerun calc, which deletes the
 * period's rows and, unless the policy flag yhsx3 is false, turns each matching tccit_invest_cysy
 * entry line in the period into one saved row. Each row gets names loaded by id, plus taxpayerid
 * and summed amounts from the tccit_new_invest_asset lines that share its bill number. initData
 * then reads the rows back in itemno order into the grid and appends a total row marked with "*"
 * in its text columns. The engine reaches calc through calcSummery and the same deletion through
 * deleteData.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 *汇总表 tccit_dg_b105037_sum 的表单插件
 */
public class FhmstjdtzsyFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    
    public static final String TCCIT_DG_B105037_SUM = "tccit_dg_b105037_sum";
    public static final String TCCIT_INVEST_DISPOSE = "tccit_invest_cysy";
    public static final String TCCIT_NEW_INVEST_ASSET = "tccit_new_invest_asset";
    public static final String ITEM_NO = "itemno";
    /**
     * Maps the cysytype codes "1" to "3" to localized labels, filled once when the class loads;
     * any other code maps to null.
     */
    private static Map<String, String> projects = new HashMap<>();
    static {
        projects.put("1", ResManager.loadKDString("股息红利", "FhmstjdtzsyFormPlugin_0", "taxc-tccit", new Object[0]));
        projects.put("2", ResManager.loadKDString("合伙企业分配收入", "FhmstjdtzsyFormPlugin_1", "taxc-tccit", new Object[0]));
        projects.put("3", ResManager.loadKDString("其他", "FhmstjdtzsyFormPlugin_2", "taxc-tccit", new Object[0]));
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 文本超链接添加点击事件
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Receives the params map that calc reads "policy" from, so it runs before any
        // recalculation.
        OpenDraftService.getPolicyCustomer(customParams);
        // 计算本期表单数据
        if (this.canReCalc(customParams)) {
            this.calc(customParams);
        }
        // Runs after calc so the grid shows the rows just saved.
        this.initData();
    }
    
    private void calc(Map<String, Object> customParams) {
        // The params hold the org id and period bounds as strings; a missing or non-numeric orgid
        // makes parseLong throw.
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter deleteOrgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // 清空本期数据
        DeleteServiceHelper.delete(TCCIT_DG_B105037_SUM, new QFilter[] {deleteOrgFilter, dateFilter});
        // The period's rows are already deleted at this point, so a disabled policy, or an empty
        // source query below, leaves the period with no rows.
        Object policy = customParams.get("policy");
        if (policy != null && !((DynamicObject)policy).getBoolean("yhsx3")) {
            return;
        }
        // Source bills are filtered on "org", while the summary table uses "orgid".
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter sfsjmsFilter = new QFilter("entryentity.sfsjms", "in", "1");
        QFilter skssqqFilter = new QFilter("entryentity.bizdate", ">=", skssqq);
        // getDayLast extends the upper bound to the end of the skssqz day, so entry lines dated at
        // any time on the last day are still included.
        QFilter skssqzFilter = new QFilter("entryentity.bizdate", "<=", DateUtils.getDayLast(skssqz));
        QFilter swqrsrFilter = new QFilter("entryentity.swkjqrsr", "in", "2");
        // Selecting entryentity fields returns one result per matching entry line, so a bill with
        // two qualifying lines yields two summary rows.
        String selectFiles = " * ,name,investtype,entryentity.mssrje,entryentity.bizdate,entryentity.cysytype";
        DynamicObjectCollection investDisposes =
            QueryServiceHelper.query(TCCIT_INVEST_DISPOSE, selectFiles,
                new QFilter[] {orgFilter, skssqqFilter, skssqzFilter, sfsjmsFilter, swqrsrFilter});
        
        if (CollectionUtils.isEmpty(investDisposes))
            return;
        // 重新计算
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // j numbers only the rows that get a label, while itemno counts every row.
        int j = 1;
        for (int i = 0; i < investDisposes.size(); i++) {
            DynamicObject sourceObject = investDisposes.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_B105037_SUM);
            dynamicObject.set(ITEM_NO, i + 1);
            dynamicObject.set("billno", sourceObject.get("billno"));
            // The source name field holds an id, and the display name is loaded from
            // tccit_new_invest_asset_bs.
            dynamicObject.set("tzbdname", BusinessDataServiceHelper
                .loadSingle(sourceObject.get("name"), "tccit_new_invest_asset_bs", "name").get("name"));
            Object investtype = sourceObject.get("investtype");
            // The raw investtype id is kept in a local variable for the label check below, and
            // only its projectname is stored.
            dynamicObject.set("investtype", BusinessDataServiceHelper
                .loadSingle(investtype, "tpo_tccit_bizdef_entry", "projectname").get("projectname"));
            // This filter, together with orgFilter, selects the asset lines that belong to the
            // same bill number.
            QFilter billnoFilter = new QFilter("billno", "=", sourceObject.get("billno"));
            dynamicObject.set("mssrje", sourceObject.get("entryentity.mssrje"));
            // The code from the entry line is replaced by its label from projects.
            dynamicObject.set("cysytype", projects.get(sourceObject.get("entryentity.cysytype")));
            // qddbtzzc starts as a copy of mssrje.
            dynamicObject.set("qddbtzzc", dynamicObject.get("mssrje"));
            // Asset lines are matched by org and the source bill number; the first result gives
            // taxpayerid, which stays empty when no asset line matches.
            DynamicObjectCollection investAssets = QueryServiceHelper.query(TCCIT_NEW_INVEST_ASSET,
                "taxpayerid,tccit_new_invest_detail.taxbase,tccit_new_invest_detail.tzbl",
                new QFilter[] {orgFilter, billnoFilter});
            if (!CollectionUtils.isEmpty(investAssets)) {
                dynamicObject.set("taxpayerid", investAssets.get(0).get("taxpayerid"));
            }
            // Sums over all matched asset detail lines, giving zero when none match. For example,
            // taxbase values 100 and 50 give an incost of 150.
            BigDecimal incost = getSum(investAssets, "tccit_new_invest_detail.taxbase");
            dynamicObject.set("incost", incost);
            BigDecimal numorrate = getSum(investAssets, "tccit_new_invest_detail.tzbl");
            dynamicObject.set("numorrate", numorrate);
            dynamicObject.set("bizdate", sourceObject.get("entryentity.bizdate"));
            // Rows whose investtype equals one of these three ids get no label. For types A, then
            // one of the three, then B, the labels are 1, none, 2.
            if (!investtype.equals(1057197557899680777L) && !investtype.equals(1057197557899680778L)
                && !investtype.equals(1057197557899680779L)) {
                // 这三种投资类型以外的行按序编号
                dynamicObject.set("label", j);
                j++;
            }
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // All built rows are saved in a single call.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        
    }
    
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // Adds the column over every row, starting from zero.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // Reads every field of the stored rows, since the grid shows most of them.
        String selectFields = " * ";
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_DG_B105037_SUM, selectFields,
            new QFilter[] {orgFilter, dateFilter}, "itemno");
        // With no stored rows the grid is left as it is, and no total row is added.
        if (CollectionUtils.isEmpty(query))
            return;
        
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One row is added beyond the query result; appendCountRow fills that last row with the
        // totals.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // Text fields are copied as stored, amounts as text rounded to two places, and bizdate
            // as text from DateUtils.format.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.get(ITEM_NO));
            dot.getProperty("billno").setValueFast(data, dynamicObject.get("billno"));
            dot.getProperty("tzbdname").setValueFast(data, dynamicObject.get("tzbdname"));
            dot.getProperty("investtype").setValueFast(data, dynamicObject.get("investtype"));
            dot.getProperty("cysytype").setValueFast(data, dynamicObject.get("cysytype"));
            dot.getProperty("mssrje").setValueFast(data, getFormatData(dynamicObject.getBigDecimal("mssrje")));
            dot.getProperty("tzssyhje").setValueFast(data, getFormatData(dynamicObject.getBigDecimal("tzssyhje")));
            dot.getProperty("qddbtzzc").setValueFast(data, getFormatData(dynamicObject.getBigDecimal("qddbtzzc")));
            
            dot.getProperty("taxpayerid").setValueFast(data, dynamicObject.get("taxpayerid"));
            dot.getProperty("incost").setValueFast(data, getFormatData(dynamicObject.getBigDecimal("incost")));
            dot.getProperty("numorrate").setValueFast(data, getFormatData(dynamicObject.getBigDecimal("numorrate")));
            dot.getProperty("bizdate").setValueFast(data, DateUtils.format(dynamicObject.getDate("bizdate")));
            rowIndex++;
        }
        // The rows were written directly into the row objects, so the grid is refreshed before the
        // total row is set.
        this.getView().updateView("entryentity");
        appendCountRow(query, model, rowIndex);
    }
    
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // The total takes the next item number, for example 5 after four data rows, and its billno
        // cell holds the localized total label.
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        model.setValue("billno", ResManager.loadKDString("合计", "FhmstjdtzsyFormPlugin_3", "taxc-tccit", new Object[0]),
            rowIndex);
        model.setValue("tzbdname", "*", rowIndex);
        model.setValue("investtype", "*", rowIndex);
        model.setValue("cysytype", "*", rowIndex);
        model.setValue("mssrje", getFormatData(getSum(query, "mssrje")), rowIndex);
        model.setValue("tzssyhje", getFormatData(getSum(query, "tzssyhje")), rowIndex);
        model.setValue("qddbtzzc", getFormatData(getSum(query, "qddbtzzc")), rowIndex);
        model.setValue("taxpayerid", "*", rowIndex);
        model.setValue("incost", getFormatData(getSum(query, "incost")), rowIndex);
        model.setValue("numorrate", getFormatData(getSum(query, "numorrate")), rowIndex);
        model.setValue("bizdate", "*", rowIndex);
    }
    
    private String getFormatData(BigDecimal data) {
        // Rounds half up to two decimals before DataFormat.formatMicrometer, so 10.005 becomes
        // "10.01".
        return DataFormat.formatMicrometer(data.setScale(2, RoundingMode.HALF_UP).toString());
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    
    }
    
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The engine's recalculation runs the same calc as form opening.
        this.calc(customParams);
    }
    
    @Override
    public void deleteData(EngineModel model) {
        // Uses the EngineModel's org and date strings to build the same filter that calc uses to
        // clear the period.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter deleteOrgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        
        // 清空本期数据
        DeleteServiceHelper.delete(TCCIT_DG_B105037_SUM, new QFilter[] {deleteOrgFilter, dateFilter});
        
    }
    
}
