/*
 * Builds, saves and shows a sheet of investment recovery and transfer rows for one organization
 * and one tax period, from skssqq to skssqz. calc deletes the period's saved rows in
 * tccit_dg_b105036_sum, queries matching disposal entries, derives cost, gain and exempt amounts
 * for each entry, and saves one row per entry. initData reads those saved rows in itemno order
 * into the entryentity grid and appends a totals row. An edit to tzmsje is saved to the matching
 * stored row and the grid is reloaded, and deleteData clears the same organization and period
 * through the engine model.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * The class is both the engine for the sheet, through calcSummery and deleteData, and the form
 * that shows it. The stored rows are shared by calc, initData, beforePropertyChanged and
 * deleteData, and each row carries orgid, skssqq and skssqz, which all of them use to scope reads
 * and deletes.
 */
public class QshczzyqrdgxsdtzdgFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DG_B105036_SUM = "tccit_dg_b105036_sum";
    public static final String TCCIT_INVEST_DISPOSE = "tccit_invest_dispose";
    public static final String TCCIT_NEW_INVEST_ASSET = "tccit_new_invest_asset";

    private static Log logger = LogFactory.getLog(QshczzyqrdgxsdtzdgFormPlugin.class);
    /**
     * itemno numbers the stored rows from 1. It orders the grid query and is the key used to find
     * the stored record behind an edited grid row.
     */
    public static final String ITEM_NO = "itemno";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Registers this plugin for hyperlink clicks on the entryentity grid.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void calcSummery(Map<String, Object> parameter) {
        // Engine entry point: it recomputes and saves the rows but does not refresh any view.
        calc(parameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When canReCalc refuses, the rows saved earlier are shown unchanged.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs even after calc returns early, so whatever rows are stored for the period are
        // displayed.
        initData(true);
    }

    private void calc(Map<String, Object> customParams) {
        // The org id and both dates arrive as strings in the custom params; parseLong throws
        // NumberFormatException if orgid is missing or not numeric.
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        //删除以前数据
        QFilter deleteOrgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // Deletion happens before the policy check, so a policy with other5 false clears the
        // period and saves no new rows.
        DeleteServiceHelper.delete(TCCIT_DG_B105036_SUM, new QFilter[]{deleteOrgFilter, dateFilter});

        // 申报策略
        DynamicObject policy = (DynamicObject)customParams.get("policy");
        // A null policy does not stop the calculation.
        if (policy != null && !policy.getBoolean("other5")){
            return;
        }

        // 【投资收回】+【投资转让】
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        // These filters act on entry fields of the disposal bill, so the query returns one row per
        // matching entry, and a single bill can yield several rows.
        QFilter tranTypeFilter = new QFilter("tccit_invest_cz_ent.transtype", QCP.in, Lists.newArrayList(1057207478795995141L, 1057207478795995142L));
        QFilter investTypeFilter = new QFilter("investtype", QCP.equals, 1057197557899680768L); //居民企业
        QFilter skssqqFilter = new QFilter("tccit_invest_cz_ent.bussidate", ">=", skssqq);
        QFilter skssqzFilter = new QFilter("tccit_invest_cz_ent.bussidate", "<=", DateUtils.getDayLast(skssqz));

        String selectFiles = "billno,name,investtype,tccit_invest_cz_ent.transtype,tccit_invest_cz_ent.zcczsr,tccit_invest_cz_ent.czsl,tccit_invest_cz_ent.qshczgxhlsr";
        DynamicObjectCollection investDisposes = QueryServiceHelper.query(TCCIT_INVEST_DISPOSE, selectFiles,
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, tranTypeFilter, investTypeFilter});

        // Nothing matched, so the period is left empty because its old rows were already deleted.
        if (CollectionUtils.isEmpty(investDisposes)){
            return;
        }

        DynamicObjectCollection sum = new DynamicObjectCollection();
        for (int i = 0; i < investDisposes.size(); i++) {
            DynamicObject sourceObject = investDisposes.get(i);
            DynamicObject dynamicObject= BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_B105036_SUM);
            // Rows are numbered 1 to n in query order; initData sorts by this number and gives the
            // totals row n+1.
            dynamicObject.set(ITEM_NO,i+1);
            // 取处置投资的名称与唯一标识
            dynamicObject.set("billno", sourceObject.get("billno"));
            // name holds the id of an asset record, and its display name is loaded from
            // tccit_new_invest_asset_bs with one lookup per row.
            dynamicObject.set("tzbdname", BusinessDataServiceHelper.loadSingle(sourceObject.get("name"), "tccit_new_invest_asset_bs" ,"name").get("name"));
            dynamicObject.set("investtype", ResManager.loadKDString("直接投资居民企业","QshczzyqrdgxsdtzdgFormPlugin_0","taxc-tccit", new Object[0]));

            QFilter billnoFilter = new QFilter("billno", QCP.equals, sourceObject.get("billno"));
            // transtype holds the id of a tree node, and its projectname text is stored. That text
            // is compared later with the localized 撤资 label to choose the calculation branch.
            String transtype = BusinessDataServiceHelper.loadSingle(sourceObject.get("tccit_invest_cz_ent.transtype"), "tpo_tccit_bizdefen_tree", "projectname").getString("projectname");
            dynamicObject.set("transtype", transtype);

            // 查询同单据编号的投资资产，取纳税人识别号并汇总明细
            DynamicObjectCollection investAssets = QueryServiceHelper.query(TCCIT_NEW_INVEST_ASSET, "taxpayerid,tccit_new_invest_detail.taxbase,tccit_new_invest_detail.tzbl",
                    new QFilter[]{orgFilter,billnoFilter});
            // At least one asset with the same org and billno must exist; with none, get(0)
            // throws, the loop stops and nothing is saved.
            dynamicObject.set("taxpayerid", investAssets.get(0).get("taxpayerid"));

            // 投资成本（元）  1.3
            BigDecimal incost = getSum(investAssets,"tccit_new_invest_detail.taxbase");
            dynamicObject.set("incost", incost);
            // 投资比例   1.4
            BigDecimal numorrate = getSum(investAssets,"tccit_new_invest_detail.tzbl");
            dynamicObject.set("numorrate", numorrate);

            // 可多回投资额/转让净收入（元）  1.14
            BigDecimal qddbtzzc = sourceObject.getBigDecimal("tccit_invest_cz_ent.zcczsr");
            dynamicObject.set("qddbtzzc", sourceObject.get("tccit_invest_cz_ent.zcczsr"));


            // 累计未分配利润（元）  1.15
            BigDecimal ljwfplr = sourceObject.getBigDecimal("tccit_invest_cz_ent.qshczgxhlsr");
            dynamicObject.set("ljwfplr",ljwfplr);

            // 表格中 xsmsyhdje = min(ljwfplr, qddbtzzc);
            if (ResManager.loadKDString("撤资", "QshczzyqrdgxsdtzdgFormPlugin_1", "taxc-tccit", new Object[0]).equals(transtype)){
                // czjstzbl is stored as text with two decimals, so 0.3 becomes "0.30".
                dynamicObject.set("czjstzbl", sourceObject.getBigDecimal("tccit_invest_cz_ent.czsl").setScale(2, RoundingMode.HALF_UP).toString());
                try {
                    // 撤资时 xsmsyhdje = min(累计未分配利润, czqdzczcg)
                    //表体中的投资成本（元）×处置数量
                    BigDecimal czshcstzcb = incost.multiply(sourceObject.getBigDecimal("tccit_invest_cz_ent.czsl")).setScale(2, RoundingMode.HALF_UP);
                    dynamicObject.set("czshcstzcb", czshcstzcb);
                    //转让净收入（元）-撤资部分的投资成本（元）
                    BigDecimal czqdzczcg = sourceObject.getBigDecimal("tccit_invest_cz_ent.zcczsr").subtract(czshcstzcb);
                    dynamicObject.set("czqdzczcg", czqdzczcg);
                    dynamicObject.set("xsmsyhdje", ljwfplr.compareTo(czqdzczcg) > 0 ? czqdzczcg : ljwfplr);
                }catch (Exception e){
                    logger.error(e.getMessage());
                }
            }else {
                // Other types cap the exempt amount at the smaller of ljwfplr and qddbtzzc, so
                // ljwfplr 800 and qddbtzzc 600 give 600.
                dynamicObject.set("xsmsyhdje", ljwfplr.compareTo(qddbtzzc) > 0 ? qddbtzzc : ljwfplr);
            }
            //投资免税金额 =0，  税优惠调整
            dynamicObject.set("tzmsje",BigDecimal.ZERO);
            // 投资回收免税收入确认= 小税免税优惠金额 + 投资免税金额  税优惠调整
            dynamicObject.set("tzhdmsyhje",dynamicObject.getBigDecimal("xsmsyhdje").add(dynamicObject.getBigDecimal("tzmsje")));

            dynamicObject.set("orgid",orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }

        // lebel numbering: rows whose transtype is 撤资 get 10, 11 and so on, and the others get 1,
        // 2 and so on, each in itemno order. Types [transfer, 撤资, transfer] get 1, 10, 2.
        int i = 1;
        int j= 10;
        for (DynamicObject object : sum) {
            if (ResManager.loadKDString("撤资", "QshczzyqrdgxsdtzdgFormPlugin_1", "taxc-tccit", new Object[0]).equals(object.get("transtype"))){
                object.set("lebel",j);
                j=j+1;
                continue;
            }
            object.set("lebel",i);
            i = i+1;
        }
        //保存数据
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // Adds the named decimal field across all rows, starting at zero, so an empty collection
        // gives 0.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void initData(boolean isNew) {
        ArrayList<QFilter> qfilters = getQfilters();
        String selectFields = " * ";
        // Reads every field of the stored rows for the current org and period, sorted by itemno.
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_DG_B105036_SUM, selectFields, qfilters.toArray(new QFilter[qfilters.size()]),ITEM_NO);
        // With no stored rows, the method returns before touching the grid.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model =this.getModel();
        model.deleteEntryData("entryentity");
        // Clears the grid, then creates n+1 rows: one per stored record plus the totals row.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        //利用DynamicObjectType和Property setValueFast，减少时间消耗
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex=0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            // rowIndex stays equal to i, so stored row i fills grid row i.
            DynamicObject data = entryentity.get(rowIndex);

            dot.getProperty("itemno").setValueFast(data,dynamicObject.get("itemno"));
            dot.getProperty("billno").setValueFast(data,dynamicObject.get("billno"));
            dot.getProperty("tzbdname").setValueFast(data,dynamicObject.get("tzbdname"));
            dot.getProperty("investtype").setValueFast(data,dynamicObject.get("investtype"));
            dot.getProperty("taxpayerid").setValueFast(data,dynamicObject.get("taxpayerid"));
            dot.getProperty("numorrate").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("numorrate")));
            dot.getProperty("incost").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("incost")));
            dot.getProperty("transtype").setValueFast(data,dynamicObject.get("transtype"));
            dot.getProperty("qddbtzzc").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("qddbtzzc")));
            dot.getProperty("czjstzbl").setValueFast(data,dynamicObject.getString("czjstzbl"));
            // Only 撤资 rows show withdrawn cost and gain; the other rows show * in those two
            // columns.
            if (ResManager.loadKDString("撤资", "QshczzyqrdgxsdtzdgFormPlugin_1", "taxc-tccit", new Object[0]).equals(dynamicObject.getString("transtype"))){
                dot.getProperty("czshcstzcb").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("czshcstzcb")));
                dot.getProperty("czqdzczcg").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("czqdzczcg")));
            } else {
                dot.getProperty("czshcstzcb").setValueFast(data,"*");
                dot.getProperty("czqdzczcg").setValueFast(data,"*");
            }
            dot.getProperty("ljwfplr").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("ljwfplr")));
            dot.getProperty("xsmsyhdje").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("xsmsyhdje")));
            // tzmsje is written without formatting, unlike its neighbours; beforePropertyChanged
            // accepts either a String or a BigDecimal back from this column.
            dot.getProperty("tzmsje").setValueFast(data,dynamicObject.getBigDecimal("tzmsje"));
            dot.getProperty("tzhdmsyhje").setValueFast(data,getFormatData(dynamicObject.getBigDecimal("tzhdmsyhje")));

            rowIndex++;
        }
        // rowIndex now equals query.size(), which is the extra row created for the totals.
        appendCountRow(entryentity, isNew, query, model, rowIndex);

        // Pushes the rewritten grid rows to the client.
        this.getView().updateView("entryentity");

    }

    private ArrayList<QFilter> getQfilters() {
        // Rebuilds, from the form's custom params, the same org and period filters that calc and
        // deleteData use.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        return  Lists.newArrayList(orgFilter,dateFilter);
    }

    private void appendCountRow(DynamicObjectCollection entryentity, boolean isNew, DynamicObjectCollection query, IDataModel model, int rowIndex) {
        //合计行填充
        model.setValue("itemno",query.size()+1 ,rowIndex);
        model.setValue("billno", ResManager.loadKDString("合计", "QshczzyqrdgxsdtzdgFormPlugin_2", "taxc-tccit", new Object[0]),rowIndex);
        model.setValue("tzbdname", "*",rowIndex);
        model.setValue("investtype", "*",rowIndex);
        model.setValue("taxpayerid", "*",rowIndex);
        model.setValue("numorrate",getFormatData(getSum(query,"numorrate")),rowIndex);
        model.setValue("incost",getFormatData(getSum(query,"incost")),rowIndex);
        model.setValue("transtype", "*",rowIndex);
        model.setValue("qddbtzzc",getFormatData(getSum(query,"qddbtzzc")),rowIndex);
        model.setValue("czjstzbl","*",rowIndex);
        model.setValue("czshcstzcb",getFormatData(getSum(query,"czshcstzcb")),rowIndex);
        model.setValue("czqdzczcg",getFormatData(getSum(query,"czqdzczcg")),rowIndex);
        model.setValue("ljwfplr",getFormatData(getSum(query,"ljwfplr")),rowIndex);
        model.setValue("xsmsyhdje",getFormatData(getSum(query,"xsmsyhdje")),rowIndex);
        model.setValue("tzmsje",getSum(query,"tzmsje"),rowIndex);
        model.setValue("tzhdmsyhje",getFormatData(getSum(query,"tzhdmsyhje")),rowIndex);

        //设置不可编辑
        getView().setEnable(Boolean.FALSE,rowIndex,"tzmsje");
    }

    private String getFormatData(BigDecimal data) {
        // Rounds half-up to two places before formatting, so 1234.565 becomes "1234.57" before
        // formatMicrometer.
        return DataFormat.formatMicrometer(data.setScale(2, RoundingMode.HALF_UP).toString());
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(name.equals("tzmsje")){
            // Only tzmsje edits are handled, and only the first entry of the change set is read.
            ChangeData changeData = e.getChangeSet()[0];
            //获取当前被修改行
            DynamicObject rowDataObject = changeData.getDataEntity();
            ArrayList<QFilter> qfilters = getQfilters();
            // The edited grid row is matched to its stored record by itemno together with org and
            // period. The totals row's itemno n+1 matches no stored record, so the load returns
            // null and nothing happens.
            qfilters.add(new QFilter(ITEM_NO,"=",rowDataObject.getInt("itemno")));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(TCCIT_DG_B105036_SUM, "id,itemno,orgid,skssqq,skssqz,billno,investtype,taxpayerid,numorrate,incost,transtype,xsmsyhdje,tzmsje,tzhdmsyhje,tzbdname,czshcstzcb,czqdzczcg,ljwfplr,qddbtzzc,czjstzbl,lebel",
                    qfilters.toArray(new QFilter[qfilters.size()]));
            if (dynamicObject!= null){
                // A cleared cell counts as zero; a string value is parsed, and any other value is
                // cast to BigDecimal.
                Object newValue = changeData.getNewValue()==null?BigDecimal.ZERO:changeData.getNewValue();
                BigDecimal newAmount= (newValue instanceof String)?new BigDecimal(String.valueOf(newValue)):(BigDecimal)newValue;
                if(newAmount.compareTo(dynamicObject.getBigDecimal("tzmsje"))==0){ return; } //无变化
                // The new total is the stored xsmsyhdje plus the entered amount: 500 and -200 give
                // 300, while 500 and -600 give -100.
                BigDecimal tzhdmsyhje = dynamicObject.getBigDecimal("xsmsyhdje").add(newAmount);
                // A negative total resets the cell to zero, shows an error and reloads the grid
                // without saving.
                if(tzhdmsyhje.compareTo(BigDecimal.ZERO)<0){
                    getModel().setValue("tzmsje",BigDecimal.ZERO,changeData.getRowIndex());
                    this.getView().showErrorNotification(ResManager.loadKDString("调整后的免税优惠金额不能为负数", "QshczzyqrdgxsdtzdgFormPlugin_3", "taxc-tccit", new Object[0]));
                    initData(false);
                    return;
                }
                dynamicObject.set("tzmsje",newAmount);
                dynamicObject.set("tzhdmsyhje",tzhdmsyhje);
                // Saves the changed record, then reloads the whole grid so the totals row reflects
                // the edit.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                initData(false);

            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void deleteData(EngineModel model) {
        // Uses the engine model's org and dates, and deletes with the same filters as calc.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        //删除数据
        QFilter deleteOrgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(TCCIT_DG_B105036_SUM, new QFilter[]{deleteOrgFilter, dateFilter});
    }
}
