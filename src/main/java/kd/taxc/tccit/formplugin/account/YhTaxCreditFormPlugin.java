/*
 * Builds and shows an income-tax preferential credit worksheet for one org and tax period, both
 * taken from the form's custom parameters. When the form is created, it may first recalculate
 * per-rule investment totals into tccit_yh_taxcredit_sum and then load them into the first grid
 * with a total row. It then reads the tax due after reduction from the reduction summary and may
 * rebuild six yearly credit rows (five prior years plus the current one) in
 * tccit_yh_taxcredit_data. Those rows are shown in a second grid. initData must run before
 * initCalc, because initData stores the summed investment in customParams under taxamount, and the
 * current-year credit row reads it from there. Several methods, including the hyperlink handler,
 * share and change that same custom parameter map.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Works as a form plugin, a grid hyperlink listener and an Observer. calcSummery, deleteData,
 * linkAmountCellNames, createParams and getNodeDependentOn are overrides that are called from
 * outside this class.
 */
public class YhTaxCreditFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    private static Log logger = LogFactory.getLog(YhTaxCreditFormPlugin.class);
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String SUMMARY_ENTRY_NAME = "tccit_yh_taxcredit_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_yh_taxcredit_det";

    /**
     * The first three keys are header fields: tax due after reduction, actual credit and remaining
     * tax due. The other keys name columns that the grids and the stored rows share.
     */
    private static final String DMQYN_AMOUNT ="dmqynamount";
    private static final String SJDM_AMOUNT ="sjdmamount";
    private static final String YN_AMOUNT ="ynamount";
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String ITEM_NAME = "itemname";
    private static final String NAME = "name";
    private static final String RULE_ID = "ruleid";
    private static final String ZZJE = "zzje";
    private static final String TAX_AMOUNT = "taxamount";
    private static final String NSTZJE = "nstzje";
    private static final String ND = "nd";
    private static final String BNDMQYNSE = "bndmqynse";
    private static final String BNYXDMDZYSBTZE = "bnyxdmdzysbtze";
    private static final String QWNDDME = "qwnddme";
    private static final String QSINDDME = "qsinddme";
    private static final String QSNDDME = "qsnddme";
    private static final String QENDDME = "qenddme";
    private static final String QYNDDME = "qynddme";
    private static final String KDMSE = "kdmse";
    private static final String XJ = "xj";
    private static final String BNKDMSE = "bnkdmse";
    private static final String BNSJDMDGNDSE = "bnsjdmdgndse";
    private static final String KJZYHNDDMDSE = "kjzyhnddmdse";
    /**
     * Item numbers that YearAccEngine maps to the rule detail entry. They limit which rules,
     * summary rows and deletions this plugin handles. The set is filled once for each plugin
     * instance.
     */
    private Set<String> itemTypes = YearAccEngine.getEntityItemMapping().get(RULE_DETAIL_ENTRY_NAME)
            .stream().collect(Collectors.toSet());


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for hyperlink clicks on the summary grid, so that hyperLinkClick can open the
        // rule detail dialog.
        EntryGrid entryGrid=this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // canReCalc decides whether the stored data is rebuilt. When it returns false, both grids
        // show the rows saved earlier.
        if(canReCalc(customParams )){
            calc(customParams,SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.SSYH);
        }
        // Must come before initCalc. Its total row writes the summed investment into customParams,
        // and buildCurrYear reads that value as this year's allowed investment.
        initData(customParams, SUMMARY_ENTRY_NAME, itemTypes);
        initCalc(customParams);
    }

    /**
     * Fills the header amounts and the credit grid. ynamount is the tax due after reduction minus
     * the current-year actual credit, floored at zero. For example, 100 due and 80 credited gives
     * 20, and 100 due and 120 credited gives 0.
     */
    private void initCalc(Map<String, Object> customParams) {
        // customParams must hold orgid, skssqq and skssqz as strings. A missing or non-numeric
        // orgid makes Long.parseLong throw NumberFormatException.
        Long orgid =Long.parseLong( (String)customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgFilter=new QFilter("orgid","=",orgid);
        QFilter dateFilter=new QFilter("skssqq","=",skssqq).and(new QFilter("skssqz","=",skssqz));

        //查询减免优惠汇总底稿
        QFilter itemtypeFilter=new QFilter(ITEM_TYPE,"=","7");
        DynamicObjectCollection list=QueryServiceHelper.query("tccit_setz_jmyhhz_summary","amountorratio",new QFilter[]{itemtypeFilter,orgFilter,dateFilter});
        BigDecimal dmqynAmount= BigDecimal.ZERO;
        // 减免后应纳所得税额
        if(!CollectionUtils.isEmpty(list)){
            // When several reduction rows with item type 7 match, only the first row's
            // amountorratio is used. When none match, the amount stays zero.
            dmqynAmount=list.get(0).getBigDecimal("amountorratio");
            logger.info("获取本年减免优惠汇总底稿->减免后应纳所得税额:"+dmqynAmount);
        }
        // Set even when it is zero, so a period with no reduction summary shows 0 rather than a
        // leftover value.
        this.getView().getModel().setValue(DMQYN_AMOUNT,dmqynAmount);
        // 创建数据
        if (canReCalc(customParams )) {
            createTaxCredit(customParams,dmqynAmount);
        }

        // 初始化数据
        initTaxCreditData(dmqynAmount);

        //实际抵免金额
        BigDecimal sjdmamount=getSjdmamount(DateUtils.getYearOfDate(skssqq));
        this.getView().getModel().setValue(SJDM_AMOUNT,sjdmamount);
        //应纳金额
        BigDecimal subtract = dmqynAmount.subtract(sjdmamount);
        this.getView().getModel().setValue(YN_AMOUNT,subtract.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:subtract);
    }


    /**
     * Finds the credit row whose nd equals the given year for the form's org and period. Returns
     * its sjdmamount, or zero when there is no such row.
     */
    private BigDecimal getSjdmamount(int currentYear) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid =Long.parseLong( (String)customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate2((String)customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate2((String)customParams.get("skssqz"));
        //查询优惠税额抵免的底稿数据
        QFilter orgFilter=new QFilter("orgid","=",orgid);
        QFilter dateFilter=new QFilter("skssqq","=",skssqq).and(new QFilter("skssqz","=",skssqz));
        // The year is compared as its decimal string.
        QFilter ndFilter=new QFilter("nd","=",String.valueOf(currentYear));
        DynamicObject object=QueryServiceHelper.queryOne("tccit_yh_taxcredit_data","sjdmamount",new QFilter[]{orgFilter,dateFilter,ndFilter});
        return object!=null?object.getBigDecimal("sjdmamount"):BigDecimal.ZERO;
    }

    /**
     * 生成优惠税额抵免数据-底稿
     * @param customParams
     * @param dmqynAmount
     */
    private DynamicObjectCollection createTaxCredit(Map<String, Object> customParams,BigDecimal dmqynAmount) {
        // Builds six rows, oldest year first: five prior years (itemno 1 to 5, nd from the
        // declaration year minus 5 up to minus 1), then the current year (itemno 6). All six are
        // saved in one call. Prior-year amounts come from last year's annual return.
        Long orgid =Long.parseLong( (String)customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String)customParams.get("skssqz"));
        int sbYear = DateUtils.getYearOfDate(skssqq);
        // 查询申报基础数据
        QFilter orgFilter=new QFilter("org","=",orgid);
        QFilter itemtypeFilter=new QFilter("type","=","qysdsnb");
        DynamicObjectCollection sum=new DynamicObjectCollection();
        //上一年
        QFilter dateFilter=new QFilter("skssqq","=",DateUtils.addYear(skssqq,-1)).and(new QFilter("skssqz","=",DateUtils.addYear(skssqz,-1)));
        DynamicObjectCollection list=QueryServiceHelper.query("tctb_declare_main",
                "id"
                ,new QFilter[]{orgFilter,dateFilter,itemtypeFilter});
        // i counts down, so rows are added oldest first. Each builder subtracts the credits
        // already taken by the rows in sum, so this order decides how much tax each year can still
        // absorb.
        for(int i=5;i>=1;i--){
            DynamicObject hisDynObj=null;
            // 获取前五年的数据
            if (!CollectionUtils.isEmpty(list)){
                long ssbId =list.get(0).getLong("id");
                hisDynObj =getQysdsBySbbId(ssbId,i);
            }

            // Called even when no declaration or schedule line was found. In that case the row has
            // only its year, item number and org set.
            DynamicObject dynamicObject = buildForFiveYear(hisDynObj, dmqynAmount, i, sbYear, orgid, sum,skssqq,skssqz);
            sum.add(dynamicObject);
        }
        // 本期
        DynamicObject dynamicObject = buildCurrYear(customParams, dmqynAmount, sum, sbYear, orgid,skssqq,skssqz);
        sum.add(dynamicObject);
        // 保存数据表
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    /**
     * Builds the row for year sbYear minus i. For example, i = 5 gives nd = sbYear − 5 and itemno
     * 1. When hisDynObj is null, only nd, itemno and orgid are set and the row gets no period
     * dates.
     */
    private DynamicObject buildForFiveYear(DynamicObject hisDynObj, BigDecimal dmqynAmount, int i, long sbYear, long orgid, DynamicObjectCollection sum,Date skssqq,Date skssqz) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_yh_taxcredit_data");
        dynamicObject.set("nd",sbYear-i);
        dynamicObject.set("itemno",6-i);
        dynamicObject.set("orgid",orgid);
        if(null!=hisDynObj){
            // 本年抵免前应纳所得税额
            BigDecimal bndmqynse = hisDynObj.getBigDecimal("bndmqynse");
            dynamicObject.set("bndmqynse",bndmqynse);
            // 本年允许抵免的投资额
            BigDecimal bnyxdmdzysbtze = hisDynObj.getBigDecimal("bnyxdmdzysbtze");
            dynamicObject.set("bnyxdmdzysbtze",bnyxdmdzysbtze);
            // 前五年度可抵免的所得税额
            BigDecimal qwnddme = BigDecimal.ZERO;
            BigDecimal qsinddme = BigDecimal.ZERO;
            BigDecimal qsnddme = BigDecimal.ZERO;
            BigDecimal qenddme = BigDecimal.ZERO;
            BigDecimal qynddme = BigDecimal.ZERO;
            // Last year's columns move one year older. The four-years-back amount becomes the
            // five-years-back amount, and last year's own actual credit becomes the one-year-back
            // amount. With i = 3, only qsnddme, qenddme and qynddme are filled (from qenddme,
            // qynddme and bnsjdmdgndse); the two oldest columns stay zero.
            if(5==i){
                qwnddme=hisDynObj.getBigDecimal("qsinddme");
                qsinddme=hisDynObj.getBigDecimal("qsnddme");
                qsnddme=hisDynObj.getBigDecimal("qenddme");
                qenddme=hisDynObj.getBigDecimal("qynddme");
                qynddme=hisDynObj.getBigDecimal("bnsjdmdgndse");
            } else if(4==i){
                qsinddme=hisDynObj.getBigDecimal("qsnddme");
                qsnddme=hisDynObj.getBigDecimal("qenddme");
                qenddme=hisDynObj.getBigDecimal("qynddme");
                qynddme=hisDynObj.getBigDecimal("bnsjdmdgndse");
            } else if(3==i){
                qsnddme=hisDynObj.getBigDecimal("qenddme");
                qenddme=hisDynObj.getBigDecimal("qynddme");
                qynddme=hisDynObj.getBigDecimal("bnsjdmdgndse");
            } else if(2==i){
                qenddme=hisDynObj.getBigDecimal("qynddme");
                qynddme=hisDynObj.getBigDecimal("bnsjdmdgndse");
            } else if(1==i){
                qynddme=hisDynObj.getBigDecimal("bnsjdmdgndse");
            }
            dynamicObject.set("qwnddme",qwnddme);
            dynamicObject.set("qsinddme",qsinddme);
            dynamicObject.set("qsnddme",qsnddme);
            dynamicObject.set("qenddme",qenddme);
            dynamicObject.set("qynddme",qynddme);
            // 可抵免税额
            BigDecimal kdmse =bnyxdmdzysbtze.multiply(new BigDecimal("0.1"));
            dynamicObject.set("kdmse",kdmse);
            // 小计
            BigDecimal xj =qwnddme.add(qsinddme).add(qsnddme).add(qenddme).add(qynddme);
            // Credits already taken in the five earlier columns, floored at zero.
            xj=xj.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:xj;
            dynamicObject.set("xj",xj);
            // 本年可抵免税额
            BigDecimal bnkdmse = kdmse.compareTo(xj)>=0?kdmse.subtract(xj):new BigDecimal(0);
            dynamicObject.set("bnkdmse",bnkdmse);
            // 本年实际抵免以前年度（不含本年度）就地抵免后的余额
            BigDecimal bd=new BigDecimal("0");
            // Adds up the tax already absorbed by older rows built earlier in this run. Only the
            // local copy of dmqynAmount is reduced by it.
            for(DynamicObject dyn:sum){
                bd=bd.add(dyn.getBigDecimal("bnsjdmdgndse"));
            }
            dmqynAmount=dmqynAmount.subtract(bd);
            // The actual credit is the smaller of what is left to credit and the remaining tax,
            // floored at zero. With 100 due and 30 used, bnkdmse 50 gives 50 and a carry of 0.
            // bnkdmse 90 gives 70 and leaves kjzyhnddmdse at 20.
            BigDecimal temp =bnkdmse.compareTo(dmqynAmount)<0?bnkdmse:dmqynAmount;
            BigDecimal bnsjdmdgndse =temp.compareTo(new BigDecimal("0"))>=0?temp:new BigDecimal(0);
            dynamicObject.set("bnsjdmdgndse",bnsjdmdgndse);
            // 尚未抵免的税额（本年可抵免税额扣除本年实际抵免的金额）
            BigDecimal kjzyhnddmdse =bnkdmse.subtract(bnsjdmdgndse);
            dynamicObject.set("kjzyhnddmdse",kjzyhnddmdse);
            dynamicObject.set("skssqq",skssqq);
            dynamicObject.set("skssqz",skssqz);
        }
        return dynamicObject;
    }

    /**
     * Builds the current-year row with the full tax due after reduction as bndmqynse. bnkdmse
     * equals kdmse here, because this row has no prior-year columns to subtract.
     */
    private DynamicObject buildCurrYear(Map<String, Object> customParams, BigDecimal dmqynAmount, DynamicObjectCollection sum, long sbYear, long orgid,Date skssqq,Date skssqz) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_yh_taxcredit_data");
        dynamicObject.set("nd",sbYear);
        dynamicObject.set("orgid",orgid);
        dynamicObject.set("itemno",6);
        // 本年抵免前应纳所得税额
        BigDecimal bndmqynse =dmqynAmount;
        dynamicObject.set("bndmqynse",bndmqynse);
        // 本年允许抵免的投资额
        String amount = (customParams.get(TAX_AMOUNT)!=null && !StringUtil.isEmpty(String.valueOf(customParams.get(TAX_AMOUNT))))?String.valueOf(customParams.get(TAX_AMOUNT)):"0";
        BigDecimal bnyxdmdzysbtze =new BigDecimal(amount);
        dynamicObject.set("bnyxdmdzysbtze",bnyxdmdzysbtze);
        // 可抵免税额
        BigDecimal kdmse =bnyxdmdzysbtze.multiply(new BigDecimal("0.1"));
        dynamicObject.set("kdmse",kdmse);
        // 本年可抵免税额
        BigDecimal bnkdmse = kdmse;
        dynamicObject.set("bnkdmse",bnkdmse);
        // 本年实际抵免以前年度（不含本年度）就地抵免后的余额
        BigDecimal bd=new BigDecimal("0");
        // bd is the credit taken by the five prior rows.
        for(DynamicObject dyn:sum){
            bd= bd.add(dyn.getBigDecimal("bnsjdmdgndse"));
        }
        BigDecimal dmqynAmountTmp= dmqynAmount.subtract(bd);
        // Uses the same min-and-floor rule as the prior rows, applied to the tax left after bd.
        BigDecimal temp =bnkdmse.compareTo(dmqynAmountTmp)<0?bnkdmse:dmqynAmountTmp;
        BigDecimal bnsjdmdgndse= temp.compareTo(new BigDecimal("0"))>=0?temp:new BigDecimal(0);
        dynamicObject.set("bnsjdmdgndse",bnsjdmdgndse);

        // 尚未抵免的税额（本年可抵免税额扣除本年实际抵免的金额）
        BigDecimal kjzyhnddmdse =bnkdmse.subtract(bnsjdmdgndse);
        dynamicObject.set("kjzyhnddmdse",kjzyhnddmdse);
        //实际抵减金额
        BigDecimal bnsjdmdgndseTotal= bd.add(bnsjdmdgndse).compareTo(dmqynAmount)<=0?bd.add(bnsjdmdgndse):dmqynAmount;
        // Also written into the shared customParams map as a string.
        customParams.put("bnsjdmdgndse",bnsjdmdgndseTotal.toString());
        dynamicObject.set("sjdmamount",bnsjdmdgndseTotal);
        dynamicObject.set("ynamount",dmqynAmount.subtract(bnsjdmdgndseTotal));
        dynamicObject.set("skssqq",skssqq);
        dynamicObject.set("skssqz",skssqz);
        return dynamicObject;
    }

    private DynamicObject getQysdsBySbbId(long ssbId,int i) {
        DynamicObjectCollection list=QueryServiceHelper.query("tccit_qysds_a107050",
                "bndmqynse,bnyxdmdzysbtze,bnsjdmdgndse,qwnddme,qsinddme,qsnddme,qenddme,qynddme"
                ,new QFilter[]{new QFilter("sbbid", "=", String.valueOf(ssbId)),new QFilter("ewblxh", "=",(7-i)+"")});
        if (!CollectionUtils.isEmpty(list)){
            return list.get(0);
        }
        return null;
    }



    /**
     * Loads the summary rows for the given item types, org and period into entryentity, ordered by
     * itemno, plus one extra total row. If nothing matches, it returns without clearing the grid
     * and without setting taxamount in customParams.
     */
    public void initData(Map<String, Object> customParams,String summaryEntryName,Set<String> itemTypes) {
        Long orgid =Long.parseLong( (String)customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter itemtypeFilter=new QFilter(ITEM_TYPE,"in",itemTypes);
        QFilter orgFilter=new QFilter("orgid","=",orgid);
        QFilter dateFilter=new QFilter("skssqq","=",skssqq).and(new QFilter("skssqz","=",skssqz));
        String selectFields=ITEM_NO+","+RULE_ID+","+ITEM_NAME+","+TAX_AMOUNT;
        DynamicObjectCollection list = QueryServiceHelper.query(summaryEntryName,selectFields,new QFilter[]{itemtypeFilter,orgFilter,dateFilter},ITEM_NO);
        if(CollectionUtils.isEmpty(list)) {
            return;
        }

        IDataModel model =getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        // The extra row is the total that appendRow fills in.
        model.batchCreateNewEntryRow("entryentity",list.size()+1);
        int rowIndex=0;
        List<BigDecimal> taxAmountList= new ArrayList<>(list.size());
        for(int i=0;i<list.size();i++){
            DynamicObject dynamicObject=list.get(i);
            model.setValue(ITEM_NO, dynamicObject.getString(ITEM_NO),rowIndex);
            model.setValue(ITEM_NAME, dynamicObject.getString(ITEM_NAME),rowIndex);
            Long ruleId = dynamicObject.getLong(RULE_ID);
            model.setValue(RULE_ID, ruleId,rowIndex);
            // Rows with rule id 0 show the amount with a "<nolink>" prefix. taxAmountList keeps
            // the unrounded values, so the total is summed before any rounding.
            model.setValue(TAX_AMOUNT, formatData(dynamicObject.getBigDecimal(TAX_AMOUNT),TAX_AMOUNT,ruleId),rowIndex);
            taxAmountList.add(dynamicObject.getBigDecimal(TAX_AMOUNT));
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
        appendRow(customParams, model,rowIndex,taxAmountList);
    }

    /**
     * 初始化优惠税额底稿
     * @param dmqynAmount
     */
    public void initTaxCreditData(BigDecimal dmqynAmount) {
        // Shows the saved credit rows for the form's org and period in entryentity1, oldest year
        // first. seqno starts at 1 and amounts are rounded to two places. The extra last row is
        // filled by appendTaxCreditRow.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DynamicObjectCollection list = QueryServiceHelper.query("tccit_yh_taxcredit_data", MetadataUtil.getAllFieldToQuery("tccit_yh_taxcredit_data"), new QFilter[]{orgFilter, dateFilter},"nd asc");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.deleteEntryData("entryentity1");
        model.batchCreateNewEntryRow("entryentity1", list.size() + 1);
        int rowIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            DynamicObject dynamicObject = list.get(i);
            model.setValue("seqno", i + 1, rowIndex);
            model.setValue(ND, dynamicObject.getString(ND), rowIndex);
            model.setValue(BNDMQYNSE, formatAmount(dynamicObject.getBigDecimal(BNDMQYNSE)), rowIndex);
            model.setValue(BNYXDMDZYSBTZE, formatAmount(dynamicObject.getBigDecimal(BNYXDMDZYSBTZE)), rowIndex);
            model.setValue(QWNDDME, formatAmount(dynamicObject.getBigDecimal(QWNDDME)), rowIndex);
            model.setValue(QSINDDME, formatAmount(dynamicObject.getBigDecimal(QSINDDME)), rowIndex);
            model.setValue(QSNDDME, formatAmount(dynamicObject.getBigDecimal(QSNDDME)), rowIndex);
            model.setValue(QENDDME, formatAmount(dynamicObject.getBigDecimal(QENDDME)), rowIndex);
            model.setValue(QYNDDME, formatAmount(dynamicObject.getBigDecimal(QYNDDME)), rowIndex);
            model.setValue(KDMSE, formatAmount(dynamicObject.getBigDecimal(KDMSE)), rowIndex);
            model.setValue(XJ, formatAmount(dynamicObject.getBigDecimal(XJ)), rowIndex);
            model.setValue(BNKDMSE, formatAmount(dynamicObject.getBigDecimal(BNKDMSE)), rowIndex);
            model.setValue(BNSJDMDGNDSE, formatAmount(dynamicObject.getBigDecimal(BNSJDMDGNDSE)), rowIndex);
            // The first (oldest) row shows "*" instead of its remaining uncredited amount.
            model.setValue(KJZYHNDDMDSE, i==0?"*":formatAmount(dynamicObject.getBigDecimal(KJZYHNDDMDSE)), rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity1");
        appendTaxCreditRow(model, rowIndex,list,dmqynAmount);
    }

    /**
     * Fills the total row with the plain sum of each column. The actual credit is the exception:
     * it is capped at the tax due, so rows summing to 120 against 100 due show 100. bndmqynse and
     * bnyxdmdzysbtze get no total.
     */
    private void appendTaxCreditRow(IDataModel model,int rowIndex,DynamicObjectCollection list,BigDecimal dmqynAmount) {
        model.setValue("seqno", rowIndex + 1, rowIndex);
        model.setValue(ND, ResManager.loadKDString("合计", "YhTaxCreditFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        model.setValue(QWNDDME, getSumText(list,QWNDDME), rowIndex);
        model.setValue(QSINDDME, getSumText(list,QSINDDME), rowIndex);
        model.setValue(QSNDDME, getSumText(list,QSNDDME), rowIndex);
        model.setValue(QENDDME, getSumText(list,QENDDME), rowIndex);
        model.setValue(QYNDDME, getSumText(list,QYNDDME), rowIndex);
        model.setValue(KDMSE, getSumText(list,KDMSE), rowIndex);
        model.setValue(XJ, getSumText(list,XJ), rowIndex);
        model.setValue(BNKDMSE, getSumText(list,BNKDMSE), rowIndex);
        BigDecimal bnsjdmdgndse = getSum(list, BNSJDMDGNDSE);
        bnsjdmdgndse=bnsjdmdgndse.compareTo(dmqynAmount)<=0?bnsjdmdgndse:dmqynAmount;
        model.setValue(BNSJDMDGNDSE, formatAmount(bnsjdmdgndse), rowIndex);
        model.setValue(KJZYHNDDMDSE, getSumText(list,KJZYHNDDMDSE), rowIndex);
    }

    /**
     * Rounds half-up to two places and formats the result with DataFormat.formatMicrometer. The
     * "<nolink>" prefix is added only when ruleId is 0 and the column is not nstzje. For example,
     * 1234.567 for taxamount with rule 0 gives "<nolink>" followed by the formatted 1234.57.
     */
    private String formatData(BigDecimal data,String columnType,Long ruleId){
        StringBuilder link = new StringBuilder("<nolink>");
        String amount=data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if(0L==ruleId){
            if(columnType.equals(NSTZJE)){
                return DataFormat.formatMicrometer(amount);
            } else {
                return link.append(DataFormat.formatMicrometer(amount)).toString();
            }
        } else {
            return DataFormat.formatMicrometer(amount);
        }
    }

    private String formatAmount(BigDecimal data){
        String amount=data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(amount);
    }

    /**
     * Rebuilds the summary rows for the period. The old summary and credit rows are cleared first,
     * so they are removed even when the policy turns the tax credit off, in which case the method
     * returns null. Otherwise it builds one summary object per matching rule, merges them per item
     * type and saves them.
     */
    public DynamicObjectCollection calc(Map<String, Object> customParams, String summaryEntryName, Set<String> itemTypes, String ruleDetailEntryName, RuleTypeEnum typeEnum) {
        Long orgid =Long.parseLong( (String)customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String)customParams.get("skssqz"));
        clearCurrentPeriod(orgid,skssqq,skssqz,summaryEntryName,itemTypes);
        Object policy = customParams.get("policy");
        // A policy with taxcredit off stops here. When there is no policy at all, the calculation
        // continues.
        if (policy!=null&&!((DynamicObject)policy).getBoolean("taxcredit")){//无此减免方式
            return null;
        }
        DynamicObjectCollection sum=new DynamicObjectCollection();

        //查询规则
        List<String> orglist=(List<String>)customParams.get("orglist");
        // customParams must hold orglist as a list of numeric id strings; a missing list throws
        // NullPointerException. Rules of type typeEnum for those orgs come from RuleService.
        List<DynamicObject> sellRuleList=RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), typeEnum);
        // Keeps only rules whose item number is in itemTypes. Rules without an item are dropped.
        sellRuleList=sellRuleList.stream().filter(s->{
            return  s.getDynamicObject("item")!=null && itemTypes.contains(s.getDynamicObject("item").getString("number"));
        }).collect(Collectors.toList());
        for(DynamicObject rule:sellRuleList){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
            String itemNumber=rule.getDynamicObject("item").getString("number");
            String itemName=rule.getDynamicObject("item").getString(NAME);
            dynamicObject.set(ITEM_TYPE, itemNumber);
            dynamicObject.set(ITEM_NAME, itemName);
            dynamicObject.set(NAME, rule.getString(NAME));
            dynamicObject.set(RULE_ID, rule.getString("id"));
            // Each rule's amount is computed from its detail rows of entry type bnyxdmdtze.
            dynamicObject.set(TAX_AMOUNT, calcAmount(rule.getString("id"),TAX_AMOUNT,customParams,ruleDetailEntryName,itemNumber));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq",skssqq);
            dynamicObject.set("skssqz",skssqz);
            sum.add(dynamicObject);
        }
        // Only the merged objects are saved, but the method returns the unmerged list with one
        // object per rule.
        SaveServiceHelper.save(mergeDyn(sum).toArray(new DynamicObject[0]));
        return sum;
    }
    /**
     * Keeps one object per item type. That object carries the summed taxamount plus the name and
     * rule id of the last rule seen for the type, so amounts 10 and 5 for one type give a single
     * row of 15. itemno is then numbered from 1 in HashMap iteration order, which need not match
     * rule order.
     */
    private DynamicObjectCollection mergeDyn(DynamicObjectCollection list){
        Map<String,DynamicObject> map=new HashMap<>(16);
        DynamicObjectCollection sum=new DynamicObjectCollection();
        for(DynamicObject dynamicObject:list){
            String itemNumber=dynamicObject.getString(ITEM_TYPE);
            DynamicObject dyn=map.get(itemNumber);
            if(null==dyn){
                map.put(itemNumber,dynamicObject);
                continue;
            }
            dynamicObject.set(TAX_AMOUNT,dyn.getBigDecimal(TAX_AMOUNT).add(dynamicObject.getBigDecimal(TAX_AMOUNT)));
            map.put(itemNumber,dynamicObject);
        }
        int index=0;
        for(Map.Entry<String,DynamicObject> entry:map.entrySet()){
            DynamicObject dynamicObject=entry.getValue();
            index++;
            dynamicObject.set(ITEM_NO,index);
            sum.add(dynamicObject);
        }
        return sum;
    }
    /**
     * Deletes summary rows only for this plugin's item types, but deletes every credit row of the
     * org and period.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String summaryEntryName,Set<String> itemTypes) {
        QFilter itemtypeFilter=new QFilter(ITEM_TYPE,"in",itemTypes);
        QFilter orgFilter=new QFilter("orgid","=",orgid);
        QFilter dateFilter=new QFilter("skssqq","=",skssqq).and(new QFilter("skssqz","=",skssqz));
        DeleteServiceHelper.delete(summaryEntryName, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
        DeleteServiceHelper.delete("tccit_yh_taxcredit_data", new QFilter[]{orgFilter, dateFilter});
    }
    /**
     * Writes the total row at rowIndex with the sum of the raw amounts. It also stores that sum in
     * customParams taxamount as a plain decimal string for buildCurrYear. formatData gets rule 0
     * and an empty column name here, so the total shows the "<nolink>" prefix.
     */
    private void appendRow(Map<String, Object> customParams,IDataModel model,int rowIndex,List<BigDecimal> list) {
        customParams.put(TAX_AMOUNT,getSum(list).toString());
        model.setValue(ITEM_NO,rowIndex+1,rowIndex);
        model.setValue(ITEM_NAME,ResManager.loadKDString("合计", "YhTaxCreditFormPlugin_0", "taxc-tccit", new Object[0]),rowIndex);
        model.setValue(TAX_AMOUNT,formatData(getSum(list),"",0L),rowIndex);
    }

    private BigDecimal getSum(List<BigDecimal> list){
        BigDecimal sum=BigDecimal.ZERO;
        for(BigDecimal value:list){
            sum=sum.add(value);
        }
        return sum;
    }

    /**
     * Adds up the given column over all rows. Used for the credit grid totals.
     */
    private BigDecimal getSum(DynamicObjectCollection list,String key){
        BigDecimal sum=BigDecimal.ZERO;
        for(DynamicObject dynamicObject:list){
            sum=sum.add(dynamicObject.getBigDecimal(key));
        }
        return sum;
    }
    /**
     * Sums the column, rounds half-up to two places and formats the result with
     * DataFormat.formatMicrometer.
     */
    private String getSumText(DynamicObjectCollection list,String key){
        BigDecimal sum=getSum(list,key);
        String amount=sum.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(amount);
    }
    /**计算
     * @param rowType 规则id
     * @param columnType 被计算字段的名称
     * @param customParams 自定义参数/自定义参数中 columnType, entrytype不可修改
     **/
    private BigDecimal calcAmount(String rowType, String columnType,Map<String, Object> customParams,String ruleDetailEntryName,String itemNumber){
        // Only the taxamount column is computed; any other column gives zero. rowType carries the
        // rule id.
        BigDecimal taxAmount= BigDecimal.ZERO;
        if (TAX_AMOUNT.equals(columnType)){
            taxAmount = getAmount(rowType, customParams, columnType,"bnyxdmdtze",ruleDetailEntryName);
            return taxAmount;
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(String ruleid,Map<String, Object> customParams,String columnType,String entrytype,String ruleDetailEntryName){
        // Long.valueOf makes a non-numeric rule id throw NumberFormatException. Two null arguments
        // are passed on to getCellAmount.
        return getCellAmount(customParams, columnType, entrytype, null, null, Long.valueOf(ruleid),ruleDetailEntryName);
    }

    private String getKey(String ruleid, String columnType){
        return ruleid+"&"+columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // Opens the rule detail dialog for the clicked cell as a modal form in add-new status. The
        // form's own customParams map is changed in place and passed on, so these keys stay in it
        // afterwards.
        String key=((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULE_ID));
        // A rule id of 0 stops here and no dialog opens.
        if(ruleid.equals("0")) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType",evt.getFieldName());
        customParams.put("entrytype","bnyxdmdtze");
        customParams.put("ruleid",ruleid);
        // itemnumber is set to the rule id, not to an item number; createParams does the same.
        customParams.put("itemnumber",ruleid);
        customParams.put("entryname",RULE_DETAIL_ENTRY_NAME);
        showForm(customParams,TCCIT_DETAIL_TZ_DIALOG);

    }
    private void showForm(Map<String, Object> customParams,String formId){
        FormShowParameter parameter=new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Recomputes the summary and rebuilds the six credit rows without checking canReCalc and
     * without refreshing either grid. The current-year investment is whatever taxamount
     * customParams already holds, because calc does not update that value.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams,SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME,RuleTypeEnum.SSYH );
        Long orgid =Long.parseLong( (String)customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgFilter=new QFilter("orgid","=",orgid);
        QFilter dateFilter=new QFilter("skssqq","=",skssqq).and(new QFilter("skssqz","=",skssqz));

        //查询减免优惠汇总底稿
        QFilter itemtypeFilter=new QFilter(ITEM_TYPE,"=","7");
        // Reads the tax due after reduction the same way initCalc does, defaulting to zero.
        DynamicObjectCollection list = QueryServiceHelper.query("tccit_setz_jmyhhz_summary", "amountorratio", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
        BigDecimal dmqynAmount= BigDecimal.ZERO;
        // 减免后应纳所得税额
        if(!CollectionUtils.isEmpty(list)){
            dmqynAmount=list.get(0).getBigDecimal("amountorratio");
        }
        createTaxCredit(customParams,dmqynAmount);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the summary and credit rows for the engine model's org and period, parsing the
        // org id and dates from its string fields.
        Long orgid =Long.parseLong( model.getOrgId());
        Date skssqq=DateUtils.stringToDate(model.getStartDate());
        Date skssqz=DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid,skssqq,skssqz,SUMMARY_ENTRY_NAME,itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only taxamount cells are linked, whatever the entry name.
        return Sets.newHashSet(TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the shared customParams map with the detail-entry keys for the given row and
        // column and returns that same map. Unlike hyperLinkClick, it does not set ruleid, only
        // itemnumber.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULE_ID);
        customParams.put("entryname",YhTaxCreditFormPlugin.RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype","bnyxdmdtze");
        customParams.put("columnType", column);
        customParams.put("itemnumber",ruleid);
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Declares that this node depends on DeductPreferentialSummaryPlugin, keyed by simple
        // class names. The double-brace initializer creates an anonymous HashMap subclass.
        List<String> dependentOnList = Collections.singletonList(DeductPreferentialSummaryPlugin.class.getSimpleName());
        Map<String, List<String>> dependentOnMap = new HashMap<String, List<String>>() {{
            put(YhTaxCreditFormPlugin.class.getSimpleName(), dependentOnList);
        }};
        return dependentOnMap;
    }

}
