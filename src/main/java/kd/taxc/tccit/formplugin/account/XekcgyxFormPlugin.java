/*
 * Builds and shows a multi-level summary sheet of money rows for one organisation and one period.
 * On bind, or when notified through calcSummery, calc deletes the stored rows for that period and
 * computes every row in calcOrder. Each result is cached in dataMap so later rows can reuse
 * earlier ones. It then gives each row a tree id and parent id, and saves the rows. initData reads
 * the saved rows back into the tree grid. Hyperlink clicks and createParams copy the clicked row's
 * details into the form's shared custom-parameter map, and hyperLinkClick also opens a modal
 * adjustment dialog.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.common.utils.LocalDateUtils;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class XekcgyxFormPlugin  extends AbstractEngine implements HyperLinkClickListener, Observer{

    /**
     * Display order of the rows. A row's position here plus one becomes its tree primary key, and
     * initData fills grid row i with itemTypes.get(i).
     */
    public final List<String> itemTypes  = Lists.newArrayList("1","2","3","4","5","6","6a","6b","6c","7","8","9","10","11","12","13","14","14a","14b","14c","15","16","17","17a","17b","17c");
    /**
     * Same 26 rows as itemTypes, but each sub-row comes before its parent and every row comes
     * after the rows it reads from dataMap. For example, 6 sums 6a to 6c, and 14c needs 11, 14a
     * and 14b.
     */
    public final List<String> calcOrder  = Lists.newArrayList("1","2","3","4","5","6a","6b","6c","6","7","8","9","10","11","12","13","14a","14b","14c","14","15","16","17a","17b","17c","17");
    /**
     * Rows here are top-level tree nodes; getParentId gives them parent 0.
     */
    public static final Set<String> level1 = Sets.newHashSet("1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17");
    /**
     * Sub-rows; getParentId maps each one to the pk of the row named by its digits.
     */
    public static final Set<String> level2 = Sets.newHashSet("6a","6b","6c","14a","14b","14c","17a","17b","17c");
    private static final String ENTITY_NAME = "treeentryentity";
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_NAME = "name";
    private static final String MONEY = "money";
    private static final String MYPARENTID = "myparentid";
    private static final String MYPKID = "mypkid";
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ITEM_TYPE = "itemtype";
    /**
     * Removes every non-digit, so "14b" becomes "14", the parent row's number.
     */
    private static Pattern pattern = Pattern.compile("[^0-9]");
    /**
     * Row number to pk, filled by getPkId during buildTree. getParentId reads it, so a parent must
     * be processed before its children, which itemTypes order ensures.
     */
    private Map<String,Long> keyIds = new HashMap<>();
    /**
     * Values computed in the current calc run, keyed by getKey; cleared at the start of calc so
     * one period's figures never leak into another.
     */
    private Map<String,BigDecimal> dataMap = new  HashMap<>();
    /**
     * Sub-row to the ewblxh line number that getSixAbc looks up in the prior-year table.
     */
    Map<String,String> mapRef = new HashMap(){{
        put("6a","5");
        put("6b","6");
        put("6c","7");
    }};
    /**
     * Row number to the detail entry type used for drill-down and adjustment lookups; other rows
     * map to null.
     */
    Map<String,String> ITEMNO_ENTRYTYPE_MAPPER = new HashMap(){{
        put("2","zzje");
        put("3","sjzcje");
        put("4","wqdhgpj");
        put("6a","xekc_6a");
        put("6b","xekc_6b");
        put("6c","xekc_6c");
    }};
    public static final String TCCIT_DETAIL_TZ_DIALOG ="tccit_detail_tz_dialog";
    public static final String ZZJE ="zzje";
    public static final String TCCIT_B105021_SUM = "tccit_dg_b105021_sum";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets hyperLinkClick handle clicks on the money cells of the tree grid.
        EntryGrid entryGrid = this.getControl(ENTITY_NAME);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Intentionally empty: the grid is filled in beforeBindData from saved rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }


    /**
     * Reads org and period from customParams, rebuilds that period's summary rows in calcOrder and
     * saves them. The org and period strings must parse, or parsing throws before anything is
     * deleted.
     */
    private void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        //清理本期数据
        clearCurrentPeriod(orgid,skssqq,skssqz);
        Object policy = customParams.get("policy");
        // Computation runs when no policy is supplied or when the policy's deduct11 flag is true.
        if (policy != null && !((DynamicObject) policy).getBoolean("deduct11")) {
            return;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        for (String itemType : calcOrder) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_B105021_SUM);
            dynamicObject.set(ITEM_NO,itemType);
            dynamicObject.set(ITEM_NAME,itemType);
            //所有行次取值一栏。
            dynamicObject.set(MONEY,calcCell(itemType,MONEY,customParams));
            //基本数据
            dynamicObject.set(ORGID,orgid);
            dynamicObject.set(SKSSQQ,skssqq);
            dynamicObject.set(SKSSQZ,skssqz);
            // Fixed item type code that getAmount and getAdjustAmount also use as the itemnumber
            // filter; initData shows it as itemnumber.
            dynamicObject.set(ITEM_TYPE,"3010401");
            sum.add(dynamicObject);
        }
        // Uses itemTypes rather than calcOrder so each parent gets its pk in keyIds before its
        // sub-rows ask for it.
        buildTree(itemTypes,sum);
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

    }

    /**
     * Deletes every summary row whose org and both period bounds match exactly.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID,QCP.equals,orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,QCP.equals,skssqq).and(new QFilter(SKSSQZ,QCP.equals,skssqz));
        DeleteServiceHelper.delete(TCCIT_B105021_SUM,new QFilter[]{orgFilter,dateFilter});
    }

    private void buildTree(List<String> showItems, DynamicObjectCollection sum) {
        for (String itemType : showItems) {
            // get() cannot fail here because calc added one object for each row of calcOrder,
            // which holds the same rows as itemTypes.
            DynamicObject dynamicObject1 = sum.stream().filter(s -> s.getString(ITEM_NO).equals(itemType)).findFirst().get();
            dynamicObject1.set(MYPARENTID,getParentId(itemType));
            dynamicObject1.set(MYPKID,getPkId(itemType));
        }
    }

    /**
     * Returns one cell and caches it in dataMap under "row&column". Rows with no branch (1, 8 and
     * 12) return zero and are not cached. Most branches read earlier rows from dataMap, so calling
     * a row out of calcOrder sequence would hit a null value.
     */
    private BigDecimal calcCell(String rowType, String columnType, Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        BigDecimal result = BigDecimal.ZERO;
        if ("2".equals(rowType) && MONEY.equals(columnType)) {
            //取明细字段zzje
            BigDecimal zzje = getAmount(customParams, "zzje");
            dataMap.put(getKey(rowType, columnType), zzje);
            return zzje;
        }
        if ("3".equals(rowType) && MONEY.equals(columnType)) {
            //取明细字段sjzcje
            BigDecimal sjzcje = getAmount(customParams, "sjzcje");
            dataMap.put(getKey(rowType, columnType), sjzcje);
            return sjzcje;
        }
        if ("4".equals(rowType) && MONEY.equals(columnType)) {
            //取明细字段wqdhgpj
            BigDecimal wqdhgpj = getAmount(customParams, "wqdhgpj");
            dataMap.put(getKey(rowType, columnType), wqdhgpj);
            return wqdhgpj;
        }
        // Row 3 minus row 4; may be negative, e.g. 1000 - 300 = 700.
        if ("5".equals(rowType) && MONEY.equals(columnType)) {
            //5 第3行-第4行
            BigDecimal row5 = dataMap.get(getKey("3", columnType)).subtract(dataMap.get(getKey("4", columnType)));
            dataMap.put(getKey(rowType, columnType), row5);
            return row5;
        }
        // Sum of 6a, 6b and 6c, computed just before this row in calcOrder; a missing value counts
        // as zero.
        if ("6".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal deduct = getSumCurYearAmount(columnType, Lists.newArrayList("6a","6b","6c"));
            dataMap.put(getKey(rowType, columnType), deduct);
            return deduct;
        }
        // Takes the current-period adjustment's totalamount when an adjustment record exists;
        // otherwise falls back to the prior-year amount from getSixAbc.
        if (Lists.newArrayList("6a","6b","6c").contains(rowType) && MONEY.equals(columnType)) {
            DynamicObject object = getAdjustAmount(customParams, "3010401",ITEMNO_ENTRYTYPE_MAPPER.get(rowType));
            BigDecimal sbbAmount =   object==null?getSixAbc(rowType,columnType,customParams) : object.getBigDecimal("totalamount");
            dataMap.put(getKey(rowType, columnType), sbbAmount);
            return sbbAmount;
        }

        // Row 5 plus row 6.
        if ("7".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal sumCurYearAmount = getSumCurYearAmount(columnType, Lists.newArrayList("5","6"));
            dataMap.put(getKey(rowType, columnType), sumCurYearAmount);
            return sumCurYearAmount;
        }

        // Takes the amount of the type-003 row in another summary table for the same org and
        // period. getOne caches it, and returns zero if no row exists.
        if ("9".equals(rowType) && MONEY.equals(columnType)) {
            //取tccit_dg_a100000_1_sum中itemtype为003的金额
            QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, DateUtils.stringToDate((String) customParams.get("skssqq")));
            QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, DateUtils.stringToDate((String) customParams.get("skssqz")));
            QFilter typeFilter = new QFilter("itemtype", QCP.equals, "003");
            return getOne(rowType,columnType,"tccit_dg_a100000_1_sum","amount", new QFilter[]{orgFilter, startFilter, endFilter,typeFilter},"amount");
        }

        // Uses the first assist parameter stored under "JZKC" as a percentage rate, rounded
        // half-up to 2 decimals. With no parameter it is 0.00, and a non-numeric value makes new
        // BigDecimal throw.
        if ("10".equals(rowType) && MONEY.equals(columnType)) {
            List<String> strings = AssistService.queryAssistParams("JZKC", String.valueOf(customParams.get("orgid")), String.valueOf(customParams.get("skssqq")), String.valueOf(customParams.get("skssqz")));
            //辅助界面参数没有填写过
            BigDecimal row10 = (CollectionUtils.isEmpty(strings) ? BigDecimal.valueOf(0.0) : new BigDecimal(strings.get(0))).setScale(2,BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(rowType, columnType), row10);
            return row10;
        }

        if ("11".equals(rowType) && MONEY.equals(columnType)) {
            //第9行*第10行/100
            BigDecimal row9 = dataMap.get(getKey("9", columnType));
            BigDecimal row10 = dataMap.get(getKey("10", columnType));
            //非正数取0
            BigDecimal row11 = BigDecimal.ZERO.compareTo(row9.multiply(row10))>=0 ? BigDecimal.ZERO : (row9.multiply(row10)).divide(BigDecimal.valueOf(100),2,BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(rowType, columnType), row11);
            return row11;
        }

        if ("13".equals(rowType) && MONEY.equals(columnType)) {
            //7、11孰小值
            BigDecimal row7 = dataMap.get(getKey("7", columnType));
            BigDecimal row11 = dataMap.get(getKey("11", columnType));
            // The smaller of rows 7 and 11; when they are equal, row 7 is taken.
            BigDecimal row13 = row7.compareTo(row11)>0 ? row11 : row7;
            dataMap.put(getKey(rowType, columnType), row13);
            return row13;
        }
        if ("14".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal deduct = getSumCurYearAmount(columnType, Lists.newArrayList("14a","14b","14c"));
            dataMap.put(getKey(rowType, columnType), deduct);
            return deduct;
        }
        // Rows 14a, 14b and 14c hand out row 11 across 6a, 6b and 6c in that order, each capped by
        // what is left. Example: 11 = 100, 6a = 60, 6b = 30, 6c = 50 give 14a = 60, 14b = min(30,
        // 40) = 30 and 14c = min(50, 10) = 10.
        if ("14a".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal row6a = dataMap.get(getKey("6a", columnType));
            BigDecimal row11 = dataMap.get(getKey("11", columnType));
            BigDecimal row14a = row6a.compareTo(row11)>0 ? row11 : row6a;
            dataMap.put(getKey(rowType, columnType), row14a);
            return row14a;
        }
        if ("14b".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal row6b = dataMap.get(getKey("6b", columnType));
            BigDecimal substract =dataMap.get(getKey("11", columnType)).subtract(dataMap.get(getKey("14a", columnType)));
            BigDecimal row14b = row6b.compareTo(substract)>0 ? substract : row6b;
            dataMap.put(getKey(rowType, columnType), row14b);
            return row14b;
        }
        if ("14c".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal row6c = dataMap.get(getKey("6c", columnType));
            BigDecimal substract = dataMap.get(getKey("11", columnType)).subtract(dataMap.get(getKey("14a", columnType))).subtract(dataMap.get(getKey("14b", columnType)));
            BigDecimal row14c = row6c.compareTo(substract)>0 ? substract : row6c;
            dataMap.put(getKey(rowType, columnType), row14c);
            return row14c;
        }
        // Whatever row 11 has left after 14a to 14c, capped by row 5. Continuing the example, the
        // remainder is 0, so with row 5 = 700 row 15 is 0.
        if ("15".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal row5 = dataMap.get(getKey("5", columnType));
            BigDecimal substract = dataMap.get(getKey("11", columnType))
                                    .subtract(dataMap.get(getKey("14a", columnType)))
                                    .subtract(dataMap.get(getKey("14b", columnType)))
                                    .subtract(dataMap.get(getKey("14c", columnType)));
            BigDecimal row15 = row5.compareTo(substract)>0 ? substract : row5;
            dataMap.put(getKey(rowType, columnType), row15);
            return row15;
        }
        // Row 2 minus row 15, floored at zero.
        if ("16".equals(rowType) && MONEY.equals(columnType)) {
            //2-15
            BigDecimal substract = dataMap.get(getKey("2", columnType)).subtract(dataMap.get(getKey("15", columnType)));
            BigDecimal row16 = BigDecimal.ZERO.compareTo(substract)>0 ? BigDecimal.ZERO : substract;
            dataMap.put(getKey(rowType, columnType), row16);
            return row16;
        }
        if ("17".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal deduct = getSumCurYearAmount(columnType, Lists.newArrayList("17a","17b","17c"));
            dataMap.put(getKey(rowType, columnType), deduct);
            return deduct;
        }
        // 17a to 17c are each floored at zero. Continuing the example, 17a = 30 - 30 = 0, 17b = 50
        // - 10 = 40, and 17c = 700 - 0 = 700.
        if ("17a".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal substract = dataMap.get(getKey("6b", columnType)).subtract(dataMap.get(getKey("14b", columnType)));
            BigDecimal row17a = BigDecimal.ZERO.compareTo(substract)>0 ? BigDecimal.ZERO : substract;
            dataMap.put(getKey(rowType, columnType), row17a);
            return row17a;
        }
        if ("17b".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal substract = dataMap.get(getKey("6c", columnType)).subtract(dataMap.get(getKey("14c", columnType)));
            BigDecimal row17b = BigDecimal.ZERO.compareTo(substract)>0 ? BigDecimal.ZERO : substract;
            dataMap.put(getKey(rowType, columnType), row17b);
            return row17b;
        }
        if ("17c".equals(rowType) && MONEY.equals(columnType)) {
            BigDecimal substract = dataMap.get(getKey("5", columnType)).subtract(dataMap.get(getKey("15", columnType)));
            BigDecimal row17c = BigDecimal.ZERO.compareTo(substract)>0 ? BigDecimal.ZERO : substract;
            dataMap.put(getKey(rowType, columnType), row17c);
            return row17c;
        }

        // Reached only for rows 1, 8 and 12 or a column other than money.
        return result;
    }

    /**
     * Queries one record and reads the alias field, using zero when nothing matches, and caches
     * the value under the row and column key.
     */
    private BigDecimal getOne(String rowType, String columnType, String entityName, String selectFields, QFilter[] filters,String alias) {
        DynamicObject object = QueryServiceHelper.queryOne(entityName,selectFields,filters);
        BigDecimal result = object != null ? object.getBigDecimal(alias) : BigDecimal.ZERO;
        dataMap.put(getKey(rowType, columnType), result);
        return result;
    }

    /**
     * Sums the cached values of the given rows, counting a missing one as zero; an empty list sums
     * to zero.
     */
    private BigDecimal getSumCurYearAmount(String columnType, List<String> rows) {
        return rows.stream().map(s -> dataMap.getOrDefault(getKey(s,columnType),BigDecimal.ZERO)).reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * Builds the cache key, e.g. "6a" and "money" become "6a&money".
     */
    private String getKey(String rowType, String columnType) {
        return rowType+"&"+columnType;
    }
    //查询上一年度已申报的企业所得税年报id，无则返回空串
    private String getPreYearSbbid(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        String start = (String) customParams.get(SKSSQQ);
        // SKSSQQ must be in yyyy-MM-dd form here, otherwise LocalDate.parse throws.
        LocalDate parse = LocalDate.parse(start, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        int year = parse.getYear()-1;
        //年度最多取到2020年
        year = year > 2020 ? 2020 : year;
        Date skssqq = LocalDateUtils.localDate2Date(LocalDate.of(year, 1, 1));
        Date skssqz = LocalDateUtils.localDate2Date(LocalDate.of(year, 12, 31));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsnb");
        QFilter declareStatusFilter = new QFilter("declarestatus", QCP.equals, "declared");
        // Only a declared report of type qysdsnb whose period covers the whole of that year
        // matches.
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgFilter, dateFilter, typeFilter,declareStatusFilter});
        if (CollectionUtils.isEmpty(temp)){
            return "";
        }
        return temp.get(0).getString("id");
    }

    /**
     * Clears the tree grid and refills it from the rows saved for this org and period. If no rows
     * are saved, the grid stays empty.
     */
    private void initData() {
        this.getModel().deleteEntryData(ENTITY_NAME);
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        DynamicObjectType entityType = treeEntryEntity.getDynamicObjectType();
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        //初始化界面
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        String selectFields = "itemno,name,itemtype,money,mypkid,myparentid,orgid,skssqq,skssqz";
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_B105021_SUM, selectFields,new QFilter[]{orgFilter,dateFilter},"itemno");
        if(CollectionUtils.isEmpty(query)){
            return;
        }
        // Creates one grid row per entry in itemTypes; the loop below matches saved rows by
        // itemno, so the query's sort order does not affect placement.
        int[] indexs = this.getModel().batchCreateNewEntryRow(ENTITY_NAME, itemTypes.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_NAME);
        for (int index : indexs) {
            DynamicObject dynamicObject = entryEntity.get(index);
            //填充数据
            DynamicObject object = query.stream().filter(s -> s.getString("itemno").equals(itemTypes.get(index))).findFirst().get();

            //给隐藏字段赋值
            dynamicObject.set("id",object.getLong(MYPKID));
            dynamicObject.set("pid",object.getLong(MYPARENTID));
            dynamicObject.set(ITEM_NO,object.getString(ITEM_NO));
            // The row name shows the row number itself.
            dynamicObject.set(ITEM_NAME,object.getString(ITEM_NO));
            dynamicObject.set(MONEY, formatData(object,itemTypes.get(index),MONEY));
            dynamicObject.set("itemnumber",object.getString(ITEM_TYPE));
        }
        TreeEntryGrid treeEntryGrid = this.getControl(ENTITY_NAME);
        // Expands every node, then collapses rows 6, 14 and 17, which sit at grid indexes 5, 16
        // and 22 in itemTypes.
        treeEntryGrid.setCollapse(false);
        // 折叠第6、14、17行
        List<Integer> rows1 = Lists.newArrayList("6","14","17").stream().map(s -> itemTypes.indexOf(s)).collect(Collectors.toList());
        treeEntryGrid.collapse(rows1.stream().mapToInt(Integer::intValue).toArray());

    }

    /**
     * Turns a stored value into cell text. Most rows get a "<nolink>" prefix; rows 2, 3, 4, 6a, 6b
     * and 6c do not, and these are the same rows ITEMNO_ENTRYTYPE_MAPPER maps to an entry type for
     * drill-down.
     */
    private String formatData(DynamicObject object,String rowType, String columnType) {
        StringBuilder builder = new StringBuilder("<nolink>");
        // Row 10 holds a rate, shown with a percent sign, e.g. 15 gives "<nolink>15.00%".
        if ("10".equals(rowType)) {
            BigDecimal rate = object.getBigDecimal(columnType);
            return builder.append(rate.setScale(2, BigDecimal.ROUND_HALF_UP)).append('%').toString();
        }
        // Rows 1, 8 and 12 never get a value from calcCell, so they show only the prefix.
        if ("1".equals(rowType) || "8".equals(rowType) || "12".equals(rowType)) {
            return builder.toString();
        }
        if ("2".equals(rowType) || "3".equals(rowType) || "4".equals(rowType)|| "6a".equals(rowType)|| "6b".equals(rowType)|| "6c".equals(rowType)) {
            return DataFormat.formatMicrometer(object.getBigDecimal(columnType)
                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toString());
        }
        return builder.append(DataFormat.formatMicrometer(object.getBigDecimal(columnType)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .toString())).toString();
    }

    /**
     * Looks up the prior-year amount on the ewblxh line that mapRef gives for this row, in the
     * report found by getPreYearSbbid, and caches it through getOne. With no declared report the
     * sbbid filter is an empty string.
     */
    private BigDecimal getSixAbc(String rowType, String columnType,Map<String, Object> customParams) {
        QFilter itemFilter = new QFilter("ewblxh", QCP.equals, mapRef.get(rowType));
        QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, getPreYearSbbid(customParams));
         BigDecimal amount =   getOne(rowType,columnType,"tccit_qysds_a105070","kjzyhndkcdjze",new QFilter[]{itemFilter,sbbidFilter},"kjzyhndkcdjze");
         return amount;
    }

    @Override
    public void beforeBindData(EventObject e) {
        //设置控制权益
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs on the same customParams map before canReCalc and calc read it.
        OpenDraftService.getPolicyCustomer(customParams);
        //需要时重新计算
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs whether or not a recalculation happened, so the grid always reflects what is
        // stored.
        initData();

    }

    /**
     * The pk is the row's one-based position in itemTypes, e.g. "6a" gives 7; it is also recorded
     * in keyIds for getParentId.
     */
    private Long getPkId(String itemType) {
        Long pkId = (long) (itemTypes.indexOf(itemType) + 1);
        keyIds.put(itemType,pkId);
        return pkId;
    }

    /**
     * Top-level rows and unknown ids get 0. A sub-row gets the pk of its digit prefix, e.g. "14b"
     * becomes "14" and gets 17; this is null if that parent has not yet passed through getPkId.
     */
    private Long getParentId(String id) {
        if (level1.contains(id)) {
            return 0L;
        }else if(level2.contains(id)){
            return keyIds.get(pattern.matcher(id).replaceAll(""));
        }
        return 0L;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked grid's model supplies the focused row's itemnumber and itemno.
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String itemnumber = String.valueOf(itemsEntity.getModel().getValue("itemnumber"));
        String itemno = String.valueOf(itemsEntity.getModel().getValue("itemno"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These puts change the form's own custom-parameter map, so later reads of getCustomParams
        // in this view see them too.
        customParams.put("entrytype",ITEMNO_ENTRYTYPE_MAPPER.get(itemno));
        customParams.put("columnType",evt.getFieldName());
        customParams.put("itemnumber",itemnumber);
        customParams.put("entryname","tccit_dg_b105021_det");
        // Passes the prior-year amount to the dialog under a key suffixed with the itemnumber;
        // getSixAbc also writes it into dataMap.
        customParams.put("originalamount_"+itemnumber,getSixAbc(itemno,evt.getFieldName(),customParams));
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens formId as a modal in add-new status, carrying the given parameters.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Observer entry point: recalculates and saves the period's rows without refilling the grid.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Reads a field of the current-period detail entity for this sheet's item type through the
     * inherited getCellAmount.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype) {
        return getCellAmount(customParams, null, entrytype, null, "3010401", null, "tccit_dg_b105021_det");
    }
    /**按itemnumber（含带下划线后缀的）和entrytype查询本期调整明细*/
    protected DynamicObject getAdjustAmount(Map<String, Object> customParams, String itemnumber,String entrytype){
        List<QFilter> qFilters = new ArrayList<>(8);
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // This table keys the organisation as "org", unlike the summary's "orgid"; orgid must be a
        // String or the cast throws.
        qFilters.add(new QFilter("org", "=", Long.parseLong((String) orgid)));
        qFilters.add(new QFilter(SKSSQQ, "=", skssqq));
        qFilters.add(new QFilter(SKSSQZ, "=", skssqz));
        qFilters.add(new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_")));
        qFilters.add(new QFilter("entrytype", "=", entrytype));
        // Returns the first matching record or null; calcCell treats null as having no adjustment.
        return QueryServiceHelper.queryOne("tccit_adjust_detail", "id,amount,totalamount,adjustamount",
                qFilters.toArray(new QFilter[qFilters.size()]));
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        //清理本期数据
        clearCurrentPeriod(orgid,skssqq,skssqz);
    }

    @Override
    public String getEntryName() {
        return ENTITY_NAME;
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(MONEY);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemnumber = row.getString("itemnumber");
        String itemno = row.getString(ITEM_NO);
        customParams.put("entryname","tccit_dg_b105021_det");
        customParams.put("entrytype",ITEMNO_ENTRYTYPE_MAPPER.get(itemno));
        customParams.put("columnType",column);
        customParams.put("itemnumber",itemnumber);
        return customParams;
    }
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>() {
            {
                put(XekcgyxFormPlugin.class.getSimpleName(), Collections.singletonList(A100000_1_DGFormPlugin.class.getSimpleName()));
            }
        };
    }
}
