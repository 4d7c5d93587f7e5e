/*
 * Rebuilds and shows a summary table for one organisation and tax period, and lets the user drill
 * into its cells. `calc` deletes the stored rows, then walks `itemTypes` in order, filling three
 * amount columns per row through `calcAmount`. `calcAmount` passes values between rows through the
 * shared `dataMap`, so later rows read what earlier rows stored. `initData` then reads the saved
 * rows back into the heading fields and the entry grid, wrapping cells that should not link.
 * Clicking a linkable cell opens a modal dialog whose parameters are written into the form's own
 * custom-parameter map.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs both as a form plugin, through the new-data and hyperlink events, and as an engine node,
 * through `calcSummery`, `deleteData`, `createParams` and `getNodeDependentOn`; each path ends in
 * `calc` or a dialog.
 */
public class DkynssdeTZFormPlugin extends AbstractEngine implements HyperLinkClickListener,Observer {
    public final static String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Row codes in calculation and storage order: "0", then the three groups "1"–"8", "9"–"16" and
     * "17", with a localized heading label before each of the first two groups and a third label
     * before "17". Heading labels fall through `calcAmount` to zero.
     */
    public final static List<String> itemTypes = Lists.newArrayList("0", getMsgCancleEditNewAdmin("one"), "1", "2", "3", "4", "5","6", "7", "8", getMsgCancleEditNewAdmin("two"), "9", "10", "11", "12", "13", "14", "15", "16", getMsgCancleEditNewAdmin(""), "17" );
    /**
     * Holds the same three localized labels as `itemTypes`; an item type equal to one of them
     * marks a heading row, and `formatData` renders it as an empty string.
     */
    public final static Set<String> titles = Sets.newHashSet(getMsgCancleEditNewAdmin("one"), getMsgCancleEditNewAdmin("two"), getMsgCancleEditNewAdmin(""));
    public final static String ITEM_NO = "itemno";
    public final static String ITEM_TYPE = "itemtype";
    public final static String WSS_CURRENT = "wsscurrent";
    public final static String ZZQ_CURRENT = "zzqcurrent";
    public final static String HJJE_CURRENT = "hjjecurrent";
    public final static String TCCIT_DG_A100000_7_SUM = "tccit_dg_a100000_7_sum";
    /**
     * Rows whose detail columns (`wsscurrent` and `zzqcurrent`) keep a hyperlink.
     */
    public final static Set<String> needLink = Sets.newHashSet("1", "2", "7", "9", "15");
    /**
     * Rows whose total column (`hjjecurrent`) keeps a hyperlink.
     */
    public final static Set<String> hjNeedLink = Sets.newHashSet("5", "12");
    /**
     * Rows whose detail columns show a non-linking "*" instead of an amount; their total column is
     * still formatted normally.
     */
    public final static Set<String> needReturnNull = Sets.newHashSet("5","6", "8", "12", "13", "14", "16");
    /**
     * Per-calculation cache keyed "row&column" (see `getKey`). Later rows read earlier results
     * from it, so it is cleared at the start of `calc` and `initData`.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    /**
     * Maps a clickable "row&column" cell to what the dialog receives as `itemnumber`. Values
     * starting with "8" are detail item numbers opened in detail mode; the other values repeat the
     * key and open in adjustment mode. Unmapped cells give null.
     */
    private static Map<String,String> projects = new HashMap<>();
    static {
        projects.put("1&wsscurrent","80201");
        projects.put("1&zzqcurrent","80202");
        projects.put("2&wsscurrent","80201");
        projects.put("2&zzqcurrent","80202");
        projects.put("5&hjjecurrent","5&hjjecurrent");
        projects.put("9&wsscurrent","80101");
        projects.put("9&zzqcurrent","80102");
        projects.put("7&wsscurrent","7&wsscurrent");
        projects.put("7&zzqcurrent","7&zzqcurrent");
        projects.put("12&hjjecurrent","12&hjjecurrent");
        projects.put("15&wsscurrent","15&wsscurrent");
        projects.put("15&zzqcurrent","15&zzqcurrent");
    }

    /**
     * Returns the first localized label for "one", the second for "two", and the third for any
     * other input, including the empty string used in `itemTypes`.
     */
    private static String getMsgCancleEditNewAdmin(String number) {
        if("one".equals(number)){
            return ResManager.loadKDString("一", "DkynssdeTZFormPlugin_0", "taxc-tccit", new Object[0]);
        }else if("two".equals(number)){
            return ResManager.loadKDString("二", "DkynssdeTZFormPlugin_1", "taxc-tccit", new Object[0]);
        }else{
            return ResManager.loadKDString("三", "DkynssdeTZFormPlugin_2", "taxc-tccit", new Object[0]);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets `hyperLinkClick` receive clicks on the grid's link cells.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recomputes and saves the rows first when the base class allows it, so that `initData`
        // then reads fresh values.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * 数据格式化
     */
    private void initData(){
        // Expects the custom parameters to carry `orgid` as a numeric string and `skssqq`/`skssqz`
        // as date strings, as `calc` does too.
        dataMap.clear();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = ITEM_NO + "," + ITEM_TYPE + "," + HJJE_CURRENT + "," + WSS_CURRENT + "," + ZZQ_CURRENT;
        // Ordered by id, so rows come back in the order `calc` saved them, which is `itemTypes`
        // order. With no rows the form is left untouched.
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_DG_A100000_7_SUM, selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "id");
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        // The first row (row "0") feeds the three heading fields instead of the grid, which is why
        // the grid gets `size - 1` rows and the loop starts at 1.
        DynamicObject titleObject = query.get(0);
        model.setValue("mbyqndksh", titleObject.getBigDecimal(HJJE_CURRENT));
        model.setValue("dkynssde", titleObject.getBigDecimal(WSS_CURRENT));
        model.setValue("dkhynssde", titleObject.getBigDecimal(ZZQ_CURRENT));
        // Clears old grid rows before creating exactly one new row per remaining query row, so
        // `rowIndex` and `i - 1` stay in step.
        model.deleteEntryData("entryentity");
        int size = (query.size() - 1);
        model.batchCreateNewEntryRow("entryentity", size);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 1; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            String itemType = dynamicObject.getString(ITEM_TYPE);
            DynamicObject data = entryentity.get(rowIndex);
            // `setValueFast` writes straight into the row objects, so the grid only shows them
            // after the `updateView` call below.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_TYPE).setValueFast(data, itemType);
            dot.getProperty(HJJE_CURRENT).setValueFast(data, formatData(itemType, dynamicObject, HJJE_CURRENT));
            dot.getProperty(WSS_CURRENT).setValueFast(data, formatData(itemType, dynamicObject, WSS_CURRENT));
            dot.getProperty(ZZQ_CURRENT).setValueFast(data, formatData(itemType, dynamicObject, ZZQ_CURRENT));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    private String formatData(String itemType, DynamicObject dynamicObject, String columnType) {
        // Heading rows show nothing in every column.
        if (titles.contains(itemType)) {
            return "";
        }
        // Rows in `needReturnNull` show a plain "*" in the detail columns; only their total is
        // formatted.
        if (needReturnNull.contains(itemType) && !HJJE_CURRENT.equals(columnType)) {
            return "<nolink>*";
        }
        StringBuilder link = new StringBuilder("<nolink>");
        String text;
        // Rows "3" and "10" hold rates: they are rounded to whole units and rate-formatted. Other
        // rows are rounded to 2 decimals and formatted with thousands grouping, e.g. 1234.567 is
        // rounded to 1234.57 before formatting.
        if (itemType.equals("3") || itemType.equals("10")) {
            text = DataFormat.formatRate(dynamicObject.getBigDecimal(columnType).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
        } else {
            text = DataFormat.formatMicrometer(dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        }
        // 可联查的单元格保留超链接
        if ((!HJJE_CURRENT.equals(columnType) && needLink.contains(itemType))|| (HJJE_CURRENT.equals(columnType) && hjNeedLink.contains(itemType))) {
            // Linkable cells return bare text; everything else gets the "<nolink>" prefix, e.g.
            // row "4" in any column or row "1" in the total column.
            return text;
        } else {
            link= link.append(text);
        }
        return link.toString();
    }

    /**
     * 重新计算
     */
    protected void calc(Map<String, Object> customParams) {
        // Starts from an empty cache so that values from an earlier run never leak into this one.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        // Removes this period's stored rows before saving the new set, so each (org, period, item
        // type) ends up with one row.
        DeleteServiceHelper.delete(TCCIT_DG_A100000_7_SUM, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});

        DynamicObjectCollection sum = new DynamicObjectCollection();
        // Order is essential: each column is computed detail, detail, total, and rows follow
        // `itemTypes`. For example, total "1" sums the two detail values just cached, and row "4"
        // needs rows "2" and "3" already present.
        for(String itemType : itemTypes){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_A100000_7_SUM);
            dynamicObject.set(ITEM_NO, itemType);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set(WSS_CURRENT, calcAmount(itemType, WSS_CURRENT, customParams, dynamicObject));
            dynamicObject.set(ZZQ_CURRENT, calcAmount(itemType, ZZQ_CURRENT, customParams, dynamicObject));
            dynamicObject.set(HJJE_CURRENT, calcAmount(itemType, HJJE_CURRENT, customParams, dynamicObject));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // Row "0" is finished only after all rows are done. Its total is `getMbyqndks`, its first
        // detail column becomes row "17"'s total, and the second detail column is the remainder.
        // For example, a total of 500 with row 17 = 300 gives 200.
        DynamicObject dynamicObject0 = sum.get(0);
        dynamicObject0.set(WSS_CURRENT, dataMap.get(getKey("17", HJJE_CURRENT)));
        dynamicObject0.set(ZZQ_CURRENT, dynamicObject0.getBigDecimal(HJJE_CURRENT).subtract(dynamicObject0.getBigDecimal(WSS_CURRENT)));
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

    }

    /**
     * Returns the amount for one cell and usually caches it under "row&column". A cell matched by
     * no branch returns zero without caching, which includes heading rows, the detail columns of
     * rows "0", "5", "6", "8", "12", "13", "14" and "16", and rows "7"/"15" details without an
     * adjustment record.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, DynamicObject dynamicObject) {
        // Row "0" total: the amount from `getMbyqndks`. Its detail columns are set later in
        // `calc`.
        if ("0".equals(rowType) && HJJE_CURRENT.equals(columnType)) { //0
            BigDecimal mbyqndks = getMbyqndks(customParams);
            dataMap.put(getKey(rowType, columnType), mbyqndks);
            return mbyqndks;
        }
        if("1".equals(rowType) && WSS_CURRENT.equals(columnType)){//1
            BigDecimal amount = getAmount(customParams, "bncyxhhctqy", "80201");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("1".equals(rowType) && ZZQ_CURRENT.equals(columnType)){//1
            BigDecimal amount = getAmount(customParams, "bncyxhhctqy", "80202");
            dataMap.put(getKey(rowType, columnType), amount);
           return amount;
        }
        if("1".equals(rowType) && HJJE_CURRENT.equals(columnType)){
            // The total is the sum of the two detail columns cached just before, which is why
            // `calc` computes totals last.
            BigDecimal sum = dataMap.get(getKey(rowType, WSS_CURRENT)).add(dataMap.get(getKey(rowType, ZZQ_CURRENT)));
            dataMap.put(getKey(rowType, columnType), sum);
            return sum;
        }
        if("2".equals(rowType) && WSS_CURRENT.equals(columnType)){//2
            BigDecimal amount = getAmount(customParams, "bnxzdkdktze", "80201");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("2".equals(rowType) && ZZQ_CURRENT.equals(columnType)){//2
            BigDecimal amount = getAmount(customParams, "bnxzdkdktze", "80202");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("2".equals(rowType) && HJJE_CURRENT.equals(columnType)){//2
            BigDecimal sum = dataMap.get(getKey(rowType, WSS_CURRENT)).add(dataMap.get(getKey(rowType, ZZQ_CURRENT)));
            dataMap.put(getKey(rowType, columnType), sum);
            return sum;
        }
        if("3".equals(rowType) || "10".equals(rowType)){//3
            if(!ZZQ_CURRENT.equals(columnType) && !HJJE_CURRENT.equals(columnType)){
                List<String> strings = AssistService.queryAssistParams("CTQYDJ", String.valueOf(customParams.get("orgid")), String.valueOf(customParams.get("skssqq")), String.valueOf(customParams.get("skssqz")));
                // Row "3"/"10" first detail column: the first value of the CTQYDJ assist parameter
                // for this org and period, or 70 when none is set, scaled to 2 decimals.
                BigDecimal result = (CollectionUtils.isEmpty(strings) ? BigDecimal.valueOf(70L) : (new BigDecimal(strings.get(0)))).setScale(2, BigDecimal.ROUND_HALF_UP);
                dataMap.put(getKey(rowType, columnType), result);
                return result;
            }
            //当季扣除率一般等于本年累计扣除率
            BigDecimal result = dataMap.get(getKey(rowType, WSS_CURRENT));
            // The second detail column and the total copy the first detail column of the same row,
            // under that row's own key ("3" or "10").
            dataMap.put(getKey(rowType, columnType), result);
            return result;
        }
        if("4".equals(rowType)){//4
            // Row "4" per column: row 2 × row 3 ÷ 100, rounded half-up to 2 decimals. For example,
            // 1000.00 × 70.00 ÷ 100 = 700.00.
            BigDecimal result = dataMap.get(getKey("2", columnType)).multiply(dataMap.get(getKey("3", columnType))).divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(rowType, columnType), result);
            return result;
        }
        if("5".equals(rowType) && HJJE_CURRENT.equals(columnType)){//5
            // Row "5" total: a matching adjustment record's total amount wins. Otherwise the value
            // comes from the previous year's annual report line "14", scaled to 2 decimals.
            DynamicObject adjust = getAdjust(customParams, rowType, columnType);
            BigDecimal ljjzyhndkce;
            if(adjust!=null){
                ljjzyhndkce = adjust.getBigDecimal("totalamount");
            }else{
                ljjzyhndkce = getLjjzyhndkce(customParams, "14").setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            dataMap.put(getKey(rowType, columnType), ljjzyhndkce);
            return ljjzyhndkce;
        }
        if("6".equals(rowType) && HJJE_CURRENT.equals(columnType)){//6
            // Row "6" total = row 4 total + row 5 total.
            BigDecimal account = dataMap.get(getKey("4", columnType)).add(dataMap.get(getKey("5", columnType)));
            dataMap.put(getKey(rowType, columnType), account);
            // This branch also fills row "7" total as the smallest of row 1, row 0 and row 6,
            // floored at zero. For example, row 0 = 500, row 1 = 800 and row 6 = 600 give 500.
            BigDecimal tem1 = dataMap.get(getKey("1", columnType)).compareTo(dataMap.get(getKey("0", columnType))) > 0 ? dataMap.get(getKey("0", columnType)) : dataMap.get(getKey("1", columnType));
            BigDecimal tem2 = tem1.compareTo(account) > 0 ? account : tem1;
            BigDecimal result = tem2.compareTo(BigDecimal.ZERO) > 0 ? tem2 : BigDecimal.ZERO;
            dataMap.put(getKey("7", columnType), result);
            // Returns row 6's own value. Row 7's value was cached above and is read back by the
            // next branch.
            return account;
        }
        if("7".equals(rowType) && HJJE_CURRENT.equals(columnType)){//7
            // Works only because row "6" ran earlier in the same `calc` pass.
            return dataMap.get(getKey(rowType,columnType));
        }
        if("7".equals(rowType) && WSS_CURRENT.equals(columnType)){//7
            // Row "7" detail columns come only from an adjustment record. Without one, control
            // falls through to the final zero return and nothing is cached.
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType, columnType);
            if(adjustAmount!=null){
                dataMap.put(getKey(rowType,columnType),adjustAmount);
                return adjustAmount;
            }
        }
        if("7".equals(rowType) && ZZQ_CURRENT.equals(columnType)){//7
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType, columnType);
            if(adjustAmount!=null){
                dataMap.put(getKey(rowType,columnType),adjustAmount);
                return adjustAmount;
            }
        }
        if("8".equals(rowType) && HJJE_CURRENT.equals(columnType)){//8
            // Row "8" total = row 6 total − row 7 total.
            BigDecimal amount = dataMap.get(getKey("6", HJJE_CURRENT)).subtract(dataMap.get(getKey("7", HJJE_CURRENT)));
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("9".equals(rowType) && WSS_CURRENT.equals(columnType)){//9
            // Row "9" mirrors row "2" using the detail items 80101 and 80102.
            BigDecimal amount = getAmount(customParams, "bnxzdkdktze", "80101");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("9".equals(rowType) && ZZQ_CURRENT.equals(columnType)){//9
            BigDecimal amount = getAmount(customParams, "bnxzdkdktze", "80102");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("9".equals(rowType) && HJJE_CURRENT.equals(columnType)){//9
            BigDecimal sum = dataMap.get(getKey(rowType, WSS_CURRENT)).add(dataMap.get(getKey(rowType, ZZQ_CURRENT)));
            dataMap.put(getKey(rowType, columnType), sum);
            return sum;
        }
        if("11".equals(rowType)){//11
            // Row "11" per column: row 9 × row 10 ÷ 100, rounded to 2 decimals, like row "4".
            BigDecimal result = dataMap.get(getKey("9", columnType)).multiply(dataMap.get(getKey("10", columnType))).divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(rowType, columnType), result);
            return result;
        }
        if("12".equals(rowType) && HJJE_CURRENT.equals(columnType)){//12
            DynamicObject adjust = getAdjust(customParams, rowType, columnType);
            BigDecimal ljjzyhndkce;
            if(adjust!=null){
                ljjzyhndkce = adjust.getBigDecimal("totalamount");
            }else{
                // Same as row "5", but falls back to last year's report line "8".
                ljjzyhndkce = getLjjzyhndkce(customParams, "8").setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            dataMap.put(getKey(rowType, columnType), ljjzyhndkce);
            return ljjzyhndkce;
        }
        if("13".equals(rowType) && HJJE_CURRENT.equals(columnType)){//13
            // Row "13" total = row 11 total + row 12 total.
            BigDecimal amount = dataMap.get(getKey("11", HJJE_CURRENT)).add(dataMap.get(getKey("12", HJJE_CURRENT)));
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("14".equals(rowType) && HJJE_CURRENT.equals(columnType)){//14
            // Row "14" total = max(row 0 − row 7, 0). For example, 500 − 500 gives 0.
            BigDecimal tem = dataMap.get(getKey("0", HJJE_CURRENT)).subtract(dataMap.get(getKey("7", HJJE_CURRENT)));
            BigDecimal amount = tem.compareTo(BigDecimal.ZERO) > 0 ? tem : BigDecimal.ZERO;
            dataMap.put(getKey(rowType, columnType), amount);
            // This branch also fills row "15" total as the smaller of row 13 and row 14, read back
            // by the row "15" total branch.
            BigDecimal result = dataMap.get(getKey("13", columnType)).compareTo(amount) > 0 ? amount : dataMap.get(getKey("13", columnType));
            dataMap.put(getKey("15", columnType), result);
            return amount;
        }
        if("15".equals(rowType) && HJJE_CURRENT.equals(columnType)){//15
            return dataMap.get(getKey(rowType,columnType));
        }
        if("15".equals(rowType) && WSS_CURRENT.equals(columnType)){//15
            // Row "15" detail columns behave like row "7": an adjustment record's total amount, or
            // zero without caching.
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType, columnType);
            if(adjustAmount!=null){
                dataMap.put(getKey(rowType,columnType),adjustAmount);
                return adjustAmount;
            }
        }
        if("15".equals(rowType) && ZZQ_CURRENT.equals(columnType)){//15
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType, columnType);
            if(adjustAmount!=null){
                dataMap.put(getKey(rowType,columnType),adjustAmount);
                return adjustAmount;
            }
        }
        if("16".equals(rowType) && HJJE_CURRENT.equals(columnType)){//16
            // Row "16" total = row 13 − row 15.
            BigDecimal amount = BigDecimalUtil.subtractObject(dataMap.get(getKey("13", columnType)), dataMap.get(getKey("15", columnType)));
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if("17".equals(rowType)){//17
            // Row "17" per column = row 7 + row 15. The detail-column entries may be absent from
            // the cache when no adjustment exists.
            BigDecimal result = BigDecimalUtil.addObject(dataMap.get(getKey("7", columnType)), dataMap.get(getKey("15", columnType)));
            dataMap.put(getKey(rowType, columnType), result);
            return result;
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber) {
        // Reads the detail cell for one entry type and detail item number from
        // `tccit_dg_a100000_7_det` through the base class helper.
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_dg_a100000_7_det");
    }

    /**
     * Returns the adjusted total for a cell, or null when no adjustment record exists.
     */
    private BigDecimal getAdjustAmount(Map<String, Object> customParams, String rowType, String columnType) {
        DynamicObject dynamicObject = getAdjust(customParams, rowType, columnType);
        if(dynamicObject!=null){
            return dynamicObject.getBigDecimal("totalamount");
        }
        return null;
    }

    /**
     * Returns the pre-adjustment value, i.e. total minus adjustment. For example, total 800 and
     * adjustment 100 give 700.
     */
    private BigDecimal getAdjustOriginalAmount(Map<String, Object> customParams, String rowType, String columnType) {
        DynamicObject dynamicObject = getAdjust(customParams, rowType, columnType);
        if(dynamicObject!=null){
            BigDecimal totalamount = dynamicObject.getBigDecimal("totalamount");
            BigDecimal adjustamount = dynamicObject.getBigDecimal("adjustamount");
            return totalamount.subtract(adjustamount);
        }
        return null;
    }

    /**
     * Looks up one adjustment record for this org, period and entry type, with the item number
     * written as "row&column".
     */
    private DynamicObject getAdjust(Map<String, Object> customParams, String rowType, String columnType) {
        String itemnumber = getKey(rowType, columnType);
        Object entrytype = geEntryType(rowType);
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        // Matches the item number both as is and with a trailing "_".
        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"));
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, entrytype);
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,titlename,adjustexplain";
        return QueryServiceHelper.queryOne("tccit_adjust_detail", selectPrope, filters);
    }

    /**
     * 获取原始金额
     * @param customParams
     * @param row
     * @param clomun
     * @return
     */
    private BigDecimal getOriginalAmount(Map<String, Object> customParams, String row, String clomun) {
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter ajustnum = new QFilter(ITEM_TYPE, QCP.equals, row);
        // For the total column the stored total is read. A detail column is read through its field
        // prefixed with "o", e.g. "owsscurrent".
        String selectField = HJJE_CURRENT.equals(clomun) ? clomun : "o" + clomun;
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCCIT_DG_A100000_7_SUM,selectField, new QFilter[]{orgFilter,dateFilter,ajustnum});
        return dynamicObject.getBigDecimal(selectField);
    }

    /**
     * Cell key shared by `dataMap`, `projects` and adjustment item numbers, e.g. "7&wsscurrent".
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // Reads the item type from the grid's current row, i.e. the row that was clicked.
        String rowType = (String) itemsEntity.getModel().getValue(ITEM_TYPE);
        String columnType = evt.getFieldName();
        // Which dialog mode opens depends on this mapping, as described at `projects`.
        String itemNumber = projects.get(getKey(rowType,columnType));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Detail mode: the dialog receives the detail item number.
        if(StringUtils.isNotEmpty(itemNumber) && itemNumber.startsWith("8")){
            customParams.put("columnType",columnType);
            customParams.put("entrytype", geEntryType(rowType));
            customParams.put("itemnumber", itemNumber);
            customParams.put("entryname","tccit_dg_a100000_7_det");
            // Custom parameters are the form's own map and keep values between clicks.
            // Adjustment-mode keys are therefore removed here so a detail dialog does not inherit
            // them.
            customParams.remove("originalamount");
            customParams.remove("existsRules");
            customParams.remove("savecheck");
            showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }else{
            // Adjustment mode: the original amount comes from the adjustment record when one
            // exists, otherwise from the stored row's original value.
            BigDecimal adjustOriginalAmount = getAdjustOriginalAmount(customParams, rowType, columnType);
            customParams.put("columnType",columnType);
            customParams.put("entrytype", geEntryType(rowType));
            customParams.put("itemnumber",itemNumber);
            customParams.put("originalamount", adjustOriginalAmount == null ?  getOriginalAmount(customParams, rowType, columnType) : adjustOriginalAmount);
            customParams.put("existsRules", Boolean.FALSE);
            customParams.put("savecheck", Boolean.TRUE);
            showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }

    }

    /**
     * Row "1" uses the `bncyxhhctqy` entry type; every other row uses `bnxzdkdktze`.
     */
    private Object geEntryType(String rowType) {
        String result = "bnxzdkdktze";
        if ("1".equals(rowType)) {
            result = "bncyxhhctqy";
        }
        return result;
    }

    /**
     * Opens the dialog modally in add-new status, passing the shared parameter map.
     */
    private void showForm(Map<String, Object> customParams,String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Engine callback: recalculates and saves without refreshing this form's grid.
        calc(customParams);
    }

    /**
     * Returns max(`lmhjnsd` − sum of `syjnsdmb`, 0), treating a missing row or a null sum as zero.
     * For example, 1000 − 300 = 700, while 200 − 300 gives 0.
     */
    private BigDecimal getMbyqndks(Map<String, Object> customParams){
        BigDecimal result;
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DynamicObject query = QueryServiceHelper.queryOne("tccit_dg_a100000_4_sum","lmhjnsd", new QFilter[]{orgFilter, dateFilter});
        BigDecimal lmhjnsd = query == null ? BigDecimal.ZERO : query.getBigDecimal("lmhjnsd");
        DynamicObjectCollection query2 = QueryServiceHelper.query("tccit_dg_b105060_sum","sum(syjnsdmb) as syjnsdmb", new QFilter[]{orgFilter, dateFilter});
        BigDecimal bnsyjnsd = CollectionUtils.isEmpty(query2) || query2.get(0).getBigDecimal("syjnsdmb") == null ? BigDecimal.ZERO : query2.get(0).getBigDecimal("syjnsdmb");
        result = BigDecimal.ZERO.compareTo(lmhjnsd.subtract(bnsyjnsd))<0?lmhjnsd.subtract(bnsyjnsd):BigDecimal.ZERO;
        return result;
    }

    /**
     * 获取上个计算年度的弥补
     * @param customParams
     * @param ewblxh
     * @return
     */
    private BigDecimal getLjjzyhndkce(Map<String, Object> customParams, String ewblxh) {
        // Reads line `ewblxh` of the previous year's annual report and returns zero when the
        // report header or the line is missing.
        String orgId = String.valueOf(customParams.get("orgid"));
        String skssqq = String.valueOf(customParams.get("skssqq"));
        int year = DateUtils.getYearOfDate(DateUtils.stringToDate(skssqq));
        BigDecimal ljjzyhndkce = BigDecimal.ZERO;//默认为0

        //根据国检表本年的表头查询上年度的表头,获取年度为上一年，季度为0、属性为年度申报的表头
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(orgId, "qysdsnb", (year - 1) + "-01-01", (year - 1) + "-12-31", 0, null);
        // The header is looked up for the whole previous calendar year, from year−1 January 1 to
        // year−1 December 31, using the year of `skssqq`.
        if (null != dynamicObject) {
            String sbbid = dynamicObject.getString("id");
            //查询国家表的弥补数据
            QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbid);
            QFilter qFilter2 = new QFilter("ewblxh", QCP.equals, ewblxh);
            DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("tccit_qysds_a107030", "hjje", new QFilter[]{qFilter, qFilter2});
            if (dynamicObject1 != null) {
                ljjzyhndkce = dynamicObject1.getBigDecimal("hjje");
            }
        }

        return ljjzyhndkce;
    }

    @Override
    public void deleteData(EngineModel model) {
        // Removes the stored rows for the engine model's org and period, limited to the item types
        // this plugin writes.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());

        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        DeleteServiceHelper.delete(TCCIT_DG_A100000_7_SUM, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the two detail columns are offered to the engine as linkable amount cells.
        return Sets.newHashSet(new String[]{WSS_CURRENT, ZZQ_CURRENT});
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the form's shared parameter map in place, setting the same keys `hyperLinkClick`
        // uses for a detail-mode link.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        customParams.put("entryname", "tccit_dg_a100000_7_det");
        customParams.put("entrytype", geEntryType(itemtype));
        customParams.put("columnType", column);
        // Null when the cell has no entry in `projects`.
        customParams.put("itemnumber", projects.get(getKey(itemtype, column)));
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Maps this plugin's simple name to a single-element list holding
        // `MbyqndksjsdgFormPlugin`'s simple name, so the engine can treat that plugin as this
        // one's dependency.
        return new HashMap(){{
            put(DkynssdeTZFormPlugin.class.getSimpleName(), Collections.singletonList(MbyqndksjsdgFormPlugin.class.getSimpleName()));
        }};
    }
}
