/*
 * Computes the income-reduction summary for one organization and period and shows it as five fixed
 * labelled rows. calc deletes the period's stored record, then adds up the B105050 and B105051
 * sheet rows, each only when the matching policy flag is set. It caps the combined reduction at
 * the adjusted income taken from domestic adjustment item 9 and saves a single record. initData
 * reads that record and writes each amount as text rounded to two places with digit grouping.
 * getNodeDependentOn names the domestic-adjustment and sub-reduction plugins as prerequisites.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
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

public class GetReduceFormPlugin extends AbstractEngine implements Observer {

    public final static String ITEM_NO = "itemno";
    public final static String ITEM_NAME = "itemname";
    public final static String ITEM_TYPE = "itemtype";
    public final static String MONEY = "money";
    public final static String ORGID = "orgid" ;
    public final static String SKSSQQ = "skssqq";
    public final static String SKSSQZ = "skssqz";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)){
            calc(customParams);
        }
        initData();
    }
    /**
     * Rounds half up to 2 places before grouping, so 1234567.005 becomes "1,234,567.01" when
     * formatMicrometer uses comma grouping. A null value is not handled.
     */
    private String formatData(BigDecimal data){
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }
    @Override
    public void calcSummery(Map<String, Object> params) {
        calc(params);
    }

    private void calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        QFilter deleteOrgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter("skssqq","=",skssqq).and(new QFilter("skssqz","=",skssqz));
        // Deleting first keeps one record per org and period, which initData's queryOne expects.
        DeleteServiceHelper.delete("tccit_dg_a100000_4_sum",new QFilter[]{deleteOrgFilter,dateFilter});
        // This writes into the caller's params map, so after calc the map holds "B105051", the
        // last value put.
        customParams.put("sheetname","B105050");
        BigDecimal xmsde= BigDecimal.ZERO;
        if (policy.getBoolean("yhsx1")){
            DynamicObjectCollection teckCalc = getSonGetReduceSum(orgid, skssqq, skssqz,"B105050");
            xmsde = teckCalc.stream().map(a -> a.getBigDecimal("xmsde")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // technology transfer income: fully exempt up to 5,000,000, half of the excess above it
        BigDecimal teckXmsde=BigDecimal.ZERO;
        // Example: xmsde 8,000,000 gives an excess of 3,000,000, half of which is 1,500,000, for a
        // reduction of 6,500,000. An xmsde of 4,000,000 stays 4,000,000, and a zero or negative
        // xmsde leaves the reduction at zero.
        if (BigDecimal.ZERO.compareTo(xmsde)<0){
            BigDecimal subtract = xmsde.subtract(BigDecimal.valueOf(5000000L));
            if (subtract.compareTo(BigDecimal.ZERO)<=0){
                teckXmsde=xmsde;
            }else{
                teckXmsde=subtract.multiply(BigDecimal.valueOf(0.5)).add(BigDecimal.valueOf(5000000L));
            }
        }
        customParams.put("sheetname","B105051");
        BigDecimal totalPrice=BigDecimal.ZERO;
        if (policy.getBoolean("yhsx2")){
            DynamicObjectCollection teckCalc = getSonGetReduceSum(orgid, skssqq, skssqz,"B105051");
            totalPrice=teckCalc.stream().map(a -> a.getBigDecimal("jmsde")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_dg_a100000_4_sum");
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE,"=","9");
        // Adjusted income is the amount of domestic adjustment item "9" for the same org and
        // period, and zero when that row is missing.
        DynamicObject domesticAdjust = QueryServiceHelper.queryOne("tccit_domestic_adjust", "amount", new QFilter[]{deleteOrgFilter, dateFilter,itemtypeFilter});
        BigDecimal amount = null == domesticAdjust? BigDecimal.ZERO :domesticAdjust.getBigDecimal("amount");
        dynamicObject.set("nstzhsd",amount);
        BigDecimal sum = teckXmsde.add(totalPrice);
        // The reduction is the smaller of adjusted income and the combined reductions, floored at
        // zero. Example: income 6,000,000 with reductions 6,500,000 gives 6,000,000. Income of
        // -100 gives -100, which is stored as 0.
        BigDecimal jsdjm = amount.compareTo(sum)>0?sum:amount;
        dynamicObject.set("jsdjm", jsdjm.compareTo(BigDecimal.ZERO)<0? BigDecimal.ZERO:jsdjm);
        dynamicObject.set("jszrxmsdjm", teckXmsde);
        dynamicObject.set("qtxmsdjm", totalPrice);
        // Reads back the stored, floored reduction. Example: income -100 gives a reduced income of
        // -100 - 0 = -100.
        dynamicObject.set("lmhjnsd",amount.subtract(dynamicObject.getBigDecimal("jsdjm")));
        dynamicObject.set(ORGID,orgid);
        dynamicObject.set(SKSSQQ,skssqq);
        dynamicObject.set(SKSSQZ,skssqz);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
    /**
     * Expects a saved record for the period, because the getBigDecimal calls below have no null
     * check. Exactly five rows are rebuilt, and the loop index selects each row's label and field.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        String selectFields = " * ";
        DynamicObject query = QueryServiceHelper.queryOne("tccit_dg_a100000_4_sum", selectFields, new QFilter[]{orgFilter, dateFilter});
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity",5);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        String name ="";
        String money ="";
        for (int i =0; i<5;i++){
            if (i==0){
                name = ResManager.loadKDString("纳税调整后所得","GetReduceFormPlugin_0", "taxc-tccit",new Object[0]);
                money=formatData(query.getBigDecimal("nstzhsd"));
            }
            if (i==1){
                name = ResManager.loadKDString("减：所得减免","GetReduceFormPlugin_1", "taxc-tccit",new Object[0]);
                money=formatData(query.getBigDecimal("jsdjm"));
            }
            if (i==2){
                name = ResManager.loadKDString("技术转让项目所得减免","GetReduceFormPlugin_2", "taxc-tccit",new Object[0]);
                money=formatData(query.getBigDecimal("jszrxmsdjm"));
            }
            if (i==3){
                name = ResManager.loadKDString("其他项目所得减免","GetReduceFormPlugin_3", "taxc-tccit",new Object[0]);
                money=formatData(query.getBigDecimal("qtxmsdjm"));
            }
            if (i==4){
                name = ResManager.loadKDString("减免后境内所得","GetReduceFormPlugin_4", "taxc-tccit",new Object[0]);
                money=formatData(query.getBigDecimal("lmhjnsd"));
            }
            DynamicObject data = entryentity.get(i);
            dot.getProperty(ITEM_NO).setValueFast(data,i+1);
            dot.getProperty(ITEM_NAME).setValueFast(data,name);
            dot.getProperty(MONEY).setValueFast(data,money);
        }
        this.getView().updateView("entryentity");
    }
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        DeleteServiceHelper.delete("tccit_dg_a100000_4_sum",new QFilter[]{orgFilter,dateFilter});
    }

    /**
     * Returns both xmsde and jmsde for the sheet; each caller adds up only the column it needs.
     */
    private DynamicObjectCollection getSonGetReduceSum(Long orgid, Date skssqq, Date skssqz,String sheetname) {
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        QFilter sheetFilter = new QFilter("sheetname","=",sheetname);
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_getredu_sum", "xmsde,jmsde", new QFilter[]{orgFilter, dateFilter,sheetFilter});
        return query;
    }
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>() {
            {
                put(GetReduceFormPlugin.class.getSimpleName(), Lists.newArrayList(DomesticAdjustFormPlugin.class.getSimpleName(), SonGetReduceFormPlugin.class.getSimpleName()));
            }
        };
    }
}
