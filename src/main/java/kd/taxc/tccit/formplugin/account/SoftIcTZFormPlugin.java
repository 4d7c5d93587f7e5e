/*
 * Computes and shows, for one organisation and tax period, a tax-relief summary made of a header
 * policy value, a grid of basic-information rows and a grid of enjoyed-relief rows. calc deletes
 * the period's two sets of detail rows and saves the header. It then builds basic rows from the
 * qualification records, the relief-code mapping and the income-reduction details, and builds
 * enjoyed rows from the yearly card, in the fixed itemType order. initData reads the stored rows
 * back into the form, so the form shows saved results whether or not a recalculation ran. The
 * custom-params map is shared state: calcJbxx writes havefirstline and firstlinenumber into it,
 * and calcItem208 and initYgqk read them. dataMap carries ynsde and jmbl forward so the later jmse
 * row can multiply them. calcSummery and deleteData let the engine run the same calculation and
 * cleanup without the form.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * Serves both as a form plugin for the summary page and as an engine node: calcSummery, deleteData
 * and getNodeDependentOn are the engine-side entry points.
 */
public class SoftIcTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ITEM_NAME = "itemname";
    private static final String JESL = "jesl";
    private static final String JMFS = "jmfs";
    private static final String JMFSNUM = "jmfsnumber";
    private static final String JMFSNAME = "jmfsname";
    private static final String HLND = "hlnd";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    private static final String SOFTTYPE = "softtype";
    private static final String PROJECTNAME = "projectname";
    private static final String SYYHZC = "syyhzc";
    private static final String HAVE_FIRST_LINE = "havefirstline";
    private static final String FIRST_LINE_NUMBER = "firstlinenumber";
    //适用企业所得税优惠政策事项办理
    private static final String TCCIT_GETREDUCE_ACC = "tccit_getreduce_acc";
    //软件收入扣除项目对应优惠政策
    private static final String SOFTWARE_PROFIT_MAP = "tpo_software_profit_map";
    //所得减免税优惠明细表
    private static final String GETREDU_SUM = "tccit_getredu_sum";

    private static final String JBXX_ENTITY = "jbxxentity";
    private static final String YGQK_ENTITY = "ygqkentity";

    private static final String SOFT_IC_SUM = "tccit_soft_ic_summary";
    private static final String SOFT_IC_JB_SUM = "tccit_soft_ic_jb_summary";
    private static final String SOFT_IC_YG_SUM = "tccit_soft_ic_yg_summary";

    /**
     * Maps a relief method number to an inclusive [min, max] range of years elapsed since the
     * profit year. getJmfsDynamicObject keeps a code only when the elapsed years fall inside its
     * range. Numbers missing from this map are never chosen.
     */
    private static final Map<String, Integer[]> profitYearDiffMap = new HashMap<>();

    static {
        profitYearDiffMap.put("110", new Integer[]{0,1});
        profitYearDiffMap.put("120", new Integer[]{2,4});
        profitYearDiffMap.put("210", new Integer[]{0,4});
        profitYearDiffMap.put("220", new Integer[]{5,9});
        profitYearDiffMap.put("800", new Integer[]{0,4});
        // Integer.MAX_VALUE leaves the range open-ended, so any elapsed count of 5 or more
        // matches.
        profitYearDiffMap.put("300", new Integer[]{5,Integer.MAX_VALUE});
        profitYearDiffMap.put("900", new Integer[]{0,9});
    }

    /**
     * The position in this list gives each enjoyed-relief row its itemno (1 to 17) and sets the
     * order in which rows are computed. ynsde and jmbl must come before jmse, because jmse reads
     * their values from dataMap.
     */
    private static final List<String> itemType = Arrays.asList(new String[]{
            "ryzb",
            "bnypjzgzrs",
            "jydxzkysxlzgrs",
            "yjkfryrs",
            "yffyzb",
            "yffyze",
            "jnyffyje",
            "srzb",
            "qysrze",
            "fhtjdxssr",
            "qtzb",
            "qtzb1",
            "qtzb2",
            "qtzb3",
            "ynsde",
            "jmbl",
            "jmse"
    });

    /**
     * Heading rows: they are saved without a jesl value and shown blank.
     */
    private static final Set<String> titles = Sets.newHashSet("ryzb", "yffyzb", "srzb", "qtzb");
    /**
     * Custom indicator rows. They are matched by position to the card's three entry rows and
     * displayed under their own zbname instead of the item code.
     */
    private static final Set<String> qtzbItem = Sets.newHashSet("qtzb1","qtzb2","qtzb3");
    /**
     * Rows filled only when calcJbxx found a relief method for the first basic row (havefirstline
     * is "true"). Otherwise their jesl stays empty and is shown blank.
     */
    private static final Set<String> item208 = Sets.newHashSet("ynsde","jmbl","jmse");

    /**
     * Per-calculation scratch values keyed by getKey. calc clears it at the start, so values from
     * a previous period are never reused.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    /**
     * Recalculation happens only when the inherited canReCalc allows it. Loading always follows,
     * so the grids show the stored rows either way.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Map<String, Object> cpParameters = fsp.getCustomParams();
        if (canReCalc(cpParameters)) {
            this.calc(cpParameters);
        }
        initData();
    }

    /**
     * 初始化事件。<br>
     * 在控件被创建、控件属性被修改、模型数据被加载时触发。
     */
    @Override
    public void initialize() {

    }
    /**
     * Saves a non-blank syyhzc value straight to the period header, creating the header if none
     * exists. Blank values return early and write nothing. Only the first entry of the change set
     * is read.
     */
    @SuppressWarnings("rawtypes")
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (SYYHZC.equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            String newValue = (String) changeSet[0].getNewValue();
            if (StringUtils.isBlank(newValue)){
                return;
            }
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // orgid arrives as a String parameter. Long.parseLong throws NumberFormatException if
            // it is missing or not numeric.
            Long orgid = Long.parseLong((String) customParams.get(ORGID));
            Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
            QFilter orgFilter = new QFilter(ORGID,"=",orgid);
            // The header is matched on the exact period start and end, not on a range.
            QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(SOFT_IC_SUM, "id,orgid,skssqq,skssqz,syyhzc",
                    new QFilter[]{orgFilter, dateFilter});
            if (dyo == null){
                dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_SUM);
            }
            dyo.set(ORGID,orgid);
            dyo.set(SKSSQQ,skssqq);
            dyo.set(SKSSQZ,skssqz);
            dyo.set(SYYHZC,newValue);
            // Saving through the "save" operation gives an OperationResult, which is shown to the
            // user only on failure.
            OperationResult result = OperationServiceHelper.executeOperate("save", dyo.getDataEntityType().getName(),
                    new DynamicObject[]{dyo}, OperateOption.create());
            if (!result.isSuccess()) {
                getView().showOperationResult(result);
            }
        }
    }

    /**
     * All three loaders use the same filter: organisation plus exact period start and end.
     */
    private void initData(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));

        initSyyhzc(new QFilter[]{orgFilter, dateFilter});
        initJbxx(new QFilter[]{orgFilter, dateFilter});
        initYgqk(new QFilter[]{orgFilter, dateFilter}, customParams);
    }

    /**
     * Rows come back sorted by itemno. When none exist, the method returns early and the grid is
     * left as it was instead of being emptied.
     */
    private void initJbxx(QFilter[] filters) {
        DynamicObjectCollection query = QueryServiceHelper.query(
                SOFT_IC_JB_SUM,
                "id,itemno,orgid,skssqq,skssqz,jmfs,hlnd,jmfsnumber,jmfsname,jmfs_id",
                filters,
                ITEM_NO);
        if (CollectionUtils.isEmpty(query)){
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.deleteEntryData(JBXX_ENTITY);
        // As many rows are created as were queried, so each row index lines up with the same index
        // in the query result.
        model.batchCreateNewEntryRow(JBXX_ENTITY, query.size());
        int count = model.getEntryRowCount(JBXX_ENTITY);
        for (int rowIndex = 0; rowIndex < count; rowIndex++){

            DynamicObject dyo = query.get(rowIndex);
            model.setValue(ITEM_NO,dyo.get(ITEM_NO),rowIndex);
            // The relief method appears as one text: number, a space, then name.
            String jmfs = dyo.getString("jmfsnumber") + " " + dyo.getString("jmfsname");
            model.setValue(JMFS, jmfs,rowIndex);
            // Only the year of hlnd is shown, formatted as yyyy.
            model.setValue(HLND,DateUtils.format(dyo.getDate(HLND),"yyyy"),rowIndex);
        }
        model.endInit();
        getView().updateView(JBXX_ENTITY);
    }

    /**
     * Same load pattern as initJbxx, on the enjoyed-relief rows, which are also sorted by itemno.
     */
    private void initYgqk(QFilter[] filters, Map<String, Object> customParams) {
        DynamicObjectCollection query = QueryServiceHelper.query(
                SOFT_IC_YG_SUM,
                "id,orgid,skssqq,skssqz,itemno,itemtype,jesl,itemname",
                filters,
                ITEM_NO);
        if (CollectionUtils.isEmpty(query)){
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.deleteEntryData(YGQK_ENTITY);
        model.batchCreateNewEntryRow(YGQK_ENTITY, query.size());
        int count = model.getEntryRowCount(YGQK_ENTITY);
        for (int rowIndex = 0; rowIndex < count; rowIndex++){
            DynamicObject dyo = query.get(rowIndex);
            model.setValue("itemno1",dyo.get(ITEM_NO),rowIndex);
            String itemType = dyo.getString(ITEM_TYPE);
            // Custom indicator rows display their stored itemname in the item column. Every other
            // row displays its item code.
            if (qtzbItem.contains(itemType)) {
                model.setValue(ITEM_TYPE, dyo.getString(ITEM_NAME), rowIndex);
            } else{
                model.setValue(ITEM_TYPE, itemType, rowIndex);
            }
            String haveFirstLine = (String)customParams.get(HAVE_FIRST_LINE);
            // Rows in item208 are shown blank unless the form parameters carry havefirstline
            // "true". Heading rows are always blank. All other rows are formatted.
            if (item208.contains(itemType) && (haveFirstLine == null || !("true".equals(haveFirstLine)))){
                model.setValue(JESL, null, rowIndex);
            } else if (titles.contains(itemType)){
                model.setValue(JESL, null, rowIndex);
            } else{
                model.setValue(JESL, formatData(dyo.getBigDecimal(JESL)), rowIndex);
            }
        }
        model.endInit();
        getView().updateView(YGQK_ENTITY);
    }

    /**
     * The policy field is set only when a header row exists for the period.
     */
    private void initSyyhzc(QFilter[] filters) {
        DynamicObject query = QueryServiceHelper.queryOne(SOFT_IC_SUM, "id,orgid,skssqq,skssqz,syyhzc",
                filters);
        if (query == null){
            return;
        }
        String syyhzc = query.getString(SYYHZC);
        getModel().setValue(SYYHZC, syyhzc);
    }

    /**
     * Rounds half up to two decimals before grouping, for example 12.345 becomes 12.35. A null
     * amount would throw here.
     */
    private String formatData(BigDecimal data){
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    @SuppressWarnings("unchecked")
    /**
     * 逻辑处理
     */
    protected void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        //数据清理
        clearCurrentPeriod(orgid, skssqq, skssqz);
        //计算适用优惠政策
        DynamicObject dyo = calcSyyhzc(customParams);
        SaveServiceHelper.save(new DynamicObject[]{dyo});
        //基本情况信息计算
        calcJbxx(customParams);
        //已享受优惠情况计算
        calcYgqk(customParams);

    }

    /**
     * Loads the period's header or creates a new one. syyhzc is overwritten only when the
     * parameter is non-blank, so a recalculation without it keeps the stored value.
     */
    private DynamicObject calcSyyhzc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));

        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(SOFT_IC_SUM, "id,orgid,skssqq,skssqz,syyhzc",
                new QFilter[]{orgFilter, dateFilter});
        if (dyo == null){
            dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_SUM);
        }
        dyo.set(ORGID,orgid);
        dyo.set(SKSSQQ,skssqq);
        dyo.set(SKSSQZ,skssqz);
        String syyhzc = (String)customParams.get(SYYHZC);
        if (StringUtil.isNotBlank(syyhzc)){
            dyo.set(SYYHZC,syyhzc);
        }
        return dyo;
    }

    /**
     * Builds basic-information rows from two sources with a single running itemNo. At most one row
     * comes from the qualification source, followed by one row per matching reduction detail. All
     * rows are saved together at the end.
     */
    private void calcJbxx(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter startDateFilter = new QFilter("startdate", "=", skssqq);
        QFilter endDateFilter = new QFilter("enddate", "=", skssqz);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        //数据来源于软件收入信息确认表
        DynamicObject policy = QueryServiceHelper.queryOne("tccit_policy_confirm", "softtype",
                new QFilter[]{orgFilter, startDateFilter, endDateFilter});
        int itemNo = 1;
        // The qualification source is used only when the policy confirmation for this exact start
        // and end date has a non-blank softtype.
        if (policy != null && StringUtil.isNotBlank(policy.getString(SOFTTYPE))){
            DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgid);
            DynamicObjectCollection softEntity = new DynamicObjectCollection();
            // Only qualification entries whose apitudetype is "1" are considered.
            apitudeEntryEntity.stream().filter(s -> "1".equals(s.getString("apitudetype")))
                            .forEach(softEntity::add);
            if(!CollectionUtils.isEmpty(softEntity)){
                DynamicObject suitOne = findSuitOne(softEntity, skssqq);
                if (suitOne != null){
                    DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_JB_SUM);
                    dyo.set(ITEM_NO, itemNo);
                    String profitmyear = suitOne.getString("profitmyear");
                    // profitmyear holds a four-digit year. It is stored as a date and later parsed
                    // again as an int when the relief method is chosen.
                    dyo.set(HLND, DateUtils.stringToDate(profitmyear,"yyyy"));
                    DynamicObject companytype = suitOne.getDynamicObject("companytype");
                    String profittype = suitOne.getString("profittype");
                    long companytypeId = companytype.getLong("id");
                    // The mapping must be in effect for the whole period: it starts on or before
                    // the period start, and its end is open or on or after the period end.
                    QFilter startdateFilter = new QFilter("startdate", "<=", skssqq);
                    QFilter enddateFilter = (new QFilter("enddate", "is null", null)).or("enddate", ">=", skssqz);
                    QFilter companynumberFilter = new QFilter("treeentryentity.companynumber", "=",companytypeId);
                    QFilter profittypeFilter = new QFilter("treeentryentity.profittypenumber.projectname", "=", profittype);
                    DynamicObject reliefcode = BusinessDataServiceHelper.loadSingle(SOFTWARE_PROFIT_MAP,
                            "treeentryentity.codes", new QFilter[]{startdateFilter, enddateFilter, companynumberFilter, profittypeFilter});
                    // No row is added when no mapping matches, and itemNo then stays at 1 for the
                    // reduction rows.
                    if (reliefcode != null){
                        // The codes are taken from the tree entry that matches the company and
                        // profit type filters.
                        DynamicObject matchEntry = QueryServiceHelper.queryOne(SOFTWARE_PROFIT_MAP, "treeentryentity.id",
                                new QFilter[]{new QFilter("id", "=", reliefcode.getPkValue()), companynumberFilter, profittypeFilter});
                        // If no matching tree entry id is found, matchEntryId is null, no entry
                        // equals it, and the codes of the first tree entry are used.
                        String matchEntryId = matchEntry == null ? null : matchEntry.getString("treeentryentity.id");
                        DynamicObjectCollection treeEntries = reliefcode.getDynamicObjectCollection("treeentryentity");
                        DynamicObjectCollection reliefCodeCollection = treeEntries.stream()
                                .filter(e -> String.valueOf(e.getPkValue()).equals(matchEntryId)).findFirst()
                                .orElse(treeEntries.get(0)).getDynamicObjectCollection("codes");
                        DynamicObject jmfsDyo = getJmfsDynamicObject(reliefCodeCollection, profitmyear, skssqq);
                        // The flag and number are stored only when a method fits the elapsed
                        // years. The row is still saved without jmfs when none fits.
                        if (jmfsDyo != null){
                            customParams.put(HAVE_FIRST_LINE, "true");
                            customParams.put(FIRST_LINE_NUMBER, jmfsDyo.getString("number"));
                            dyo.set(JMFS, jmfsDyo);
                            dyo.set(JMFSNUM, jmfsDyo.getString("number"));
                            dyo.set(JMFSNAME, jmfsDyo.getString("projectname"));
                        }
                        dyo.set(ORGID,orgid);
                        dyo.set(SKSSQQ,skssqq);
                        dyo.set(SKSSQZ,skssqz);
                        sum.add(dyo);
                        itemNo++;
                    }
                }
            }
        }
        //数据来源于所得减免税优惠明细表
        QFilter skssqqFilter = new QFilter(SKSSQQ, ">=", skssqq);
        QFilter skssqzFilter = new QFilter(SKSSQZ, "<=", DateUtils.getDayLast(skssqz));
        QFilter jmxmlxFilter = new QFilter("reducename", "in", Arrays.asList(1119507313238005760L,
                1119510373058271232L, 1119510373058271233L, 1119522899774986240L));
        DynamicObject[] reduceCollect = BusinessDataServiceHelper.load(GETREDU_SUM, "reducename,billno,dnyhbl",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, jmxmlxFilter},
                "xmsde");
        for (DynamicObject reduce : reduceCollect) {
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_JB_SUM);
            dyo.set(ITEM_NO, itemNo++);
            long reducetype = reduce.getLong("reducename");
            String dnyhbl = reduce.getString("dnyhbl");
            // yhbl is "100%", "50%" or "". A row whose ratio matches no branch below is still
            // saved, but without a method number or name.
            String yhbl = getYhbl(dnyhbl);
            // The first id yields 510 or 520 by ratio. The next two ids share 610 or 620. The last
            // id yields 700, and only at 100%.
            if (1119507313238005760L == reducetype) {
                if ("100%".equals(yhbl)) {
                    dyo.set(JMFSNUM, "510");
                    dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免二免三减半（免税）", "SoftIcTZFormPlugin_0", "taxc-tccit", new Object[0]));
                } else if ("50%".equals(yhbl)) {
                    dyo.set(JMFSNUM, "520");
                    dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免二免三减半（减半征收）", "SoftIcTZFormPlugin_1", "taxc-tccit", new Object[0]));
                }
            } else if(1119510373058271232L == reducetype || 1119510373058271233L == reducetype) {
                if ("100%".equals(yhbl)) {
                    dyo.set(JMFSNUM, "610");
                    dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免五免五减半（免税）", "SoftIcTZFormPlugin_2", "taxc-tccit", new Object[0]));
                } else if ("50%".equals(yhbl)) {
                    dyo.set(JMFSNUM, "620");
                    dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免五免五减半（减半征收）", "SoftIcTZFormPlugin_3", "taxc-tccit", new Object[0]));
                }
            } else if(1119522899774986240L == reducetype){
                if ("100%".equals(yhbl)) {
                    dyo.set(JMFSNUM, "700");
                    dyo.set(JMFSNAME, ResManager.loadKDString("项目所得十免（免税）", "SoftIcTZFormPlugin_4", "taxc-tccit", new Object[0]));
                }
            }

            String billno = reduce.getString("billno");
            // The first-enjoyed year is read from the handling record whose billno equals the
            // reduction detail's billno.
            DynamicObject acc = BusinessDataServiceHelper.loadSingle(TCCIT_GETREDUCE_ACC, "firstyear",
                    new QFilter[]{new QFilter("billno", "=", billno)});
            Date firstyear = acc.getDate("firstyear");
            dyo.set(HLND, firstyear);
            dyo.set(ORGID,orgid);
            dyo.set(SKSSQQ,skssqq);
            dyo.set(SKSSQZ,skssqz);
            sum.add(dyo);
        }
        if (CollectionUtils.isNotEmpty(sum)){
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Enjoyed-relief rows are built only when a card exists for the organisation in the calendar
     * year of the period start. That card uses field "org" rather than orgid. With a card, exactly
     * one row is saved per itemType entry. Without one, nothing is saved.
     */
    private void calcYgqk(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter("org","=",orgid);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(skssqq);
        QFilter yearFilter = new QFilter("year", ">=", firstDateOfYear)
                .and(new QFilter("year", "<=", lastDateOfYear));

        DynamicObjectCollection sum = new DynamicObjectCollection();
        DynamicObject object = QueryServiceHelper.queryOne("tccit_soft_ic_qyyh", "id",
                new QFilter[]{orgFilter, yearFilter});
        int itemNo = 1;
        if (object != null){
            // The full card is loaded so that its header amounts and its entryentity rows can both
            // be read.
            DynamicObject tzxx = BusinessDataServiceHelper.loadSingle(object.get("id"), "tccit_soft_ic_qyyh");
            DynamicObjectCollection qtzbCard = tzxx.getDynamicObjectCollection("entryentity");
            for (String item : itemType) {
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_YG_SUM);
                dyo.set(ITEM_NO,itemNo);
                if (qtzbItem.contains(item)){
                    calcQtzb(item, qtzbCard, dyo);
                } else if(item208.contains(item)) {
                    dyo.set(ITEM_TYPE, item);
                    calcItem208(orgid,item,dyo,skssqq,skssqz,customParams);
                } else {
                    dyo.set(ITEM_TYPE, item);
                    // Copies the card field whose name equals the item code. Heading items get no
                    // value.
                    setJesl(item, tzxx, dyo);
                }
                dyo.set(ORGID,orgid);
                dyo.set(SKSSQQ,skssqq);
                dyo.set(SKSSQZ,skssqz);
                sum.add(dyo);
                itemNo++;
            }
        }
        if (CollectionUtils.isNotEmpty(sum)){
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Only the exact strings "0.5" and "1" are recognised. For example "0.50" or "1.00" give "",
     * the same as a blank input.
     */
    private String getYhbl(String dnyhbl) {
        if (StringUtils.isBlank(dnyhbl)){
            return "";
        }
        String yhbl = "";
        if ("0.5".equals(dnyhbl)) {
            yhbl = "50%";
        } else if ("1".equals(dnyhbl)) {
            yhbl = "100%";
        }
        return yhbl;
    }

    /**
     * Elapsed years are the period-start year minus profitmyear. Each code entry is reduced to the
     * object in its property at index 1, and the first whose number range contains the elapsed
     * years wins. For example, if profitmyear is P and the period starts in P+3, the elapsed value
     * is 3: this fits 120 [2,4] and 210 [0,4], so whichever comes first in the collection is
     * returned.
     */
    private DynamicObject getJmfsDynamicObject(DynamicObjectCollection collection,String profitmyear,Date skssqq){
        int profitYear = Integer.parseInt(profitmyear);
        Calendar cal = Calendar.getInstance();
        cal.setTime(skssqq);
        int skYear = cal.get(Calendar.YEAR);
        int yearDiff = skYear - profitYear;
        // Returns null when no entry fits. A non-numeric profitmyear throws NumberFormatException
        // at the parse above.
        return collection.stream().map(dyo -> dyo.getDynamicObject(1)).filter(dyo -> {
            String number = dyo.getString("number");
            Integer[] diff = profitYearDiffMap.get(number);
            if (diff == null || diff.length != 2){
                return false;
            }
            return yearDiff >= diff[0] && yearDiff <= diff[1];
        }).findFirst().orElse(null);
    }

    /**
     * Heading items get no jesl. Other items take the card value stored under the same field name.
     */
    private void setJesl(String item,DynamicObject tzxx,DynamicObject dyo){
        if (!titles.contains(item)){
            dyo.set(JESL,tzxx.get(item));
        }
    }

    /**
     * Without havefirstline "true", this returns without setting jesl, and the caller still saves
     * the row with an empty amount.
     */
    private void calcItem208(Long orgid, String item, DynamicObject dyo, Date skssqq, Date skssqz,
                             Map<String, Object> customParams) {
        String haveFirstLine = (String) customParams.get(HAVE_FIRST_LINE);
        if (haveFirstLine == null || !("true".equals(haveFirstLine))){
            return;
        }
        if ("ynsde".equals(item)){
            // ynsde is the zzqcurrent of the first matching row, ordered by id, from the other
            // summary table, filtered by DkynssdeTZFormPlugin.itemTypes. It is zero when there are
            // no rows.
            QFilter itemtypeFilter = new QFilter("itemtype", "in", DkynssdeTZFormPlugin.itemTypes);
            QFilter orgFilter = new QFilter(ORGID, "=", orgid);
            QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
            DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_a100000_7_sum",
                    "zzqcurrent", new QFilter[]{itemtypeFilter, orgFilter, dateFilter},
                    "id");
            BigDecimal ynsde = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(query)) {
                ynsde = query.get(0).getBigDecimal("zzqcurrent");
            }
            dyo.set(JESL, ynsde);
            dataMap.put(getKey(item), ynsde);
        } else if ("jmbl".equals(item)) {
            // The rate comes from the assist data whose number equals the first line's relief
            // method number.
            String flnum = (String) customParams.get(FIRST_LINE_NUMBER);
            QFilter numberFilter = new QFilter("number", "=", flnum);
            QFilter dateFilter = new QFilter("entryentity.startdate", "<=", skssqq)
                    .and(new QFilter("entryentity.enddate", "is null", null).or("entryentity.enddate", ">=", skssqz));
            DynamicObject assist = BusinessDataServiceHelper.loadSingle("tpo_tcvat_assist",
                     "entryentity.fvalue1,entryentity.startdate,entryentity.enddate",
                     new QFilter[]{numberFilter, dateFilter});
            BigDecimal jmbl = BigDecimal.ZERO;
            if (assist != null){
                // Entries are checked again in memory. The first one wins whose start is not after
                // the period start and whose end is open or not before the period end. When none
                // qualifies, the rate stays zero.
                Optional<DynamicObject> entry = assist.getDynamicObjectCollection("entryentity").stream()
                        .filter(e -> e.getDate("startdate") != null && !e.getDate("startdate").after(skssqq)
                                && (e.getDate("enddate") == null || !e.getDate("enddate").before(skssqz)))
                        .findFirst();
                if (entry.isPresent()) {
                    jmbl = entry.get().getBigDecimal("fvalue1");
                }
            }
            dyo.set(JESL, jmbl);
            dataMap.put(getKey(item),jmbl);
        } else if ("jmse".equals(item)){
            // jmse = ynsde × jmbl. For example, 1000000 × 0.5 = 500000.0. A value missing from
            // dataMap counts as zero, so this relies on both rows having been computed earlier in
            // the same run.
            BigDecimal ynsde = dataMap.getOrDefault(getKey("ynsde"), BigDecimal.ZERO);
            BigDecimal jmbl = dataMap.getOrDefault(getKey("jmbl"), BigDecimal.ZERO);
            dyo.set(JESL, ynsde.multiply(jmbl));
        }
    }

    /**
     * Builds keys such as "ynsde&jesl" for dataMap.
     */
    private String getKey(String rowType) {
        return new StringBuilder().append(rowType).append("&").append(JESL).toString();
    }

    /**
     * Entries are matched only when the card has exactly three entries, with qtzb1 to qtzb3 taking
     * entries 0 to 2. If the count differs, or zbname is blank, the row keeps no itemtype, name or
     * amount.
     */
    private void calcQtzb(String item,DynamicObjectCollection qtzbCard,DynamicObject dyo){
        DynamicObject card = null;
        if (qtzbCard.size() == 3){
            switch (item){
                case "qtzb1" :
                    card = qtzbCard.get(0);
                    break;
                case "qtzb2" :
                    card = qtzbCard.get(1);
                    break;
                case "qtzb3" :
                    card = qtzbCard.get(2);
                    break;
            }
        }
        if (card != null && StringUtils.isNotBlank(card.getString("zbname"))){
            dyo.set(ITEM_TYPE, item);
            dyo.set(ITEM_NAME, card.get("zbname"));
            dyo.set(JESL, card.get("zbz"));
        }
    }

    /**
     * Deletes only the detail rows of this exact period. The header row is kept and reused by
     * calcSyyhzc.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        DeleteServiceHelper.delete(SOFT_IC_JB_SUM,new QFilter[]{orgFilter, dateFilter});
        DeleteServiceHelper.delete(SOFT_IC_YG_SUM,new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * declareLastMonth is the last date of the period-start year, and fdom is the first day of
     * that month. An entry qualifies if it starts before year end and its end is either open or
     * passes DateUtils.isEffectiveDate against fdom and year end. With several qualifying entries,
     * findAny does not fix which one is returned.
     */
    private DynamicObject findSuitOne(DynamicObjectCollection entryEntity, Date startdate) {
        Date declareLastMonth = DateUtils.getLastDateOfYear(startdate);
        Date fdom = DateUtils.getFirstDateOfMonth(declareLastMonth);
        Optional<DynamicObject> anyOne = entryEntity.stream().filter(s -> {
            Date apitudestartdate = s.getDate("apitudestartdate");
            Date apitudeenddate = s.getDate("apitudeenddate");
            return apitudestartdate.before(DateUtils.getLastDateOfYear(declareLastMonth)) && (apitudeenddate == null
                    || DateUtils.isEffectiveDate(apitudeenddate, fdom, declareLastMonth));
        }).findAny();
        return anyOne.orElse(null);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * Engine-side cleanup of the same detail rows. The dates are parsed with stringToDate2 from
     * the engine model's strings.
     */
    @Override
    public void deleteData(EngineModel model) {
        clearCurrentPeriod(Long.parseLong(model.getOrgId()), DateUtils.stringToDate2(model.getStartDate()),
                DateUtils.stringToDate2(model.getEndDate()));
    }

    /**
     * On engine runs, the policy parameter is always set to "1" before calculating, so calcSyyhzc
     * stores "1" in the header.
     */
    @Override
    public void calcSummery(Map<String, Object> customParam) {
        customParam.put(SYYHZC, "1");
        this.calc(customParam);
    }

    /**
     * Returns a map keyed by this class's simple name, listing SonGetReduceFormPlugin and
     * DkynssdeTZFormPlugin as the nodes it depends on.
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>(){{
            put(SoftIcTZFormPlugin.class.getSimpleName(),
                    Lists.newArrayList(SonGetReduceFormPlugin.class.getSimpleName(),DkynssdeTZFormPlugin.class.getSimpleName()));
        }};
    }
}
