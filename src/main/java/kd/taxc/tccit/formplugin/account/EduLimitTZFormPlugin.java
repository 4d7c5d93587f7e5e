/*
 * Computes and displays the education-expense deduction adjustment summary for one organisation
 * and tax period, stored in tccit_b105014_3_summary. When a new form opens and canReCalc allows
 * it, calc deletes that period's stored rows. Unless the policy's deduct3 flag is off, it then
 * computes each item type in itemTypes order and saves one row per type; dataMap caches earlier
 * results so later items can be derived from them. initData then reads the stored rows back into
 * the entry grid and formats them for display. Clicks on amount links, and the engine callbacks,
 * open a modal detail dialog or re-run or clear the same calculation.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Acts both as the form plugin behind the grid and as an engine node, so calcSummery and
 * deleteData can run without the grid being refreshed.
 */
public class EduLimitTZFormPlugin extends AbstractEngine implements HyperLinkClickListener,Observer {
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Order matters: calcAmount reads dataMap entries of earlier types, so kcjs must follow sjfsje
     * and yqndjz, and ssje must follow kcjs and kcxe. The position (1 to 13) also becomes the
     * stored itemno, which initData sorts by.
     */
    private static final List<String> itemTypes = Lists.newArrayList("zzje", "kcjsjsbt", "sjfsje", "yqndjz", "kcjs", "kcxejsbt", "gzxj", "kcbl", "kcxe", "nstzejsbt","ssje", "tze", "jzyhndkce");
    /**
     * Heading rows show as blank text in the grid; calcAmount has no branch for them, so they are
     * saved with a zero amount.
     */
    private static final Set<String> titles = Sets.newHashSet("kcjsjsbt", "kcxejsbt","nstzejsbt");
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String AMOUNT = "amount";
    /**
     * Holds results of the current calculation keyed by getKey(rowType, columnType). calc clears
     * it first, so values from an earlier run never leak into a new one.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();
    //值表项目Map
    private static Map<String, String> projects = new HashMap<>();

    static {
        // Maps a grid column to the item number passed to getCellAmount and to the detail dialog;
        // any column other than amount maps to null.
        projects.put(AMOUNT, "3010106");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes link clicks in the entryentity grid to hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs before the recalculation check, so canReCalc and calc see customParams as this call
        // leaves them.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)){
            calc(customParams);
        }
        // Runs whether or not a recalculation happened, so rows saved by an earlier calc are still
        // shown.
        initData();

    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Expects orgid and the two period dates as strings in the custom params; a missing or
        // non-numeric orgid throws here.
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = ITEM_TYPE + "," + AMOUNT;
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_b105014_3_summary", selectFields,
                new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // With no stored rows the grid is left as it was rather than cleared.
        if (CollectionUtils.isEmpty(query)){
            return;
        }
        IDataModel model =this.getModel();
        // Rebuilds the grid with exactly one row per stored record. itemno is renumbered from the
        // row position rather than copied from the stored value.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity",query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        //实体类型信息
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (DynamicObject object : query) {
            String itemType = object.getString(ITEM_TYPE);
            DynamicObject data = entryentity.get(rowIndex);
            // setValueFast writes without triggering change events, so the updateView call after
            // the loop is what makes the new values visible.
            dot.getProperty( ITEM_NO).setValueFast(data, rowIndex + 1);
            dot.getProperty( ITEM_TYPE).setValueFast(data, itemType);
            dot.getProperty( AMOUNT).setValueFast(data, formatData(object.getBigDecimal(AMOUNT), itemType, AMOUNT));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 数据格式化
     * @param data
     * @param rowtype
     * @param columnType
     * @return
     */
    private String formatData(BigDecimal data, String rowtype, String columnType) {
        // Builds display text. A <nolink> prefix marks cells that should not act as links, so only
        // zzje and sjfsje stay clickable into the detail view. For example, a tze amount of
        // 1234.567 is rounded half-up to 1234.57, grouped by formatMicrometer and prefixed.
        if (titles.contains(rowtype)){
            return "";
        }
        StringBuilder link =new StringBuilder("<nolink>");
        String text = data.setScale(2,BigDecimal.ROUND_HALF_UP).toString();
        if ("kcbl".equals(rowtype)){
            // The deduction rate is shown as a whole number: 12.5 rounds half-up to 13 before
            // formatRate.
            return link.append(DataFormat.formatRate(data.setScale(0,BigDecimal.ROUND_HALF_UP).toString())).toString();
        }
        //zzje、sjfsje 行不加 <nolink>，可点击联查明细
        if ("zzje".equals(rowtype) || "sjfsje".equals(rowtype)){
            return DataFormat.formatMicrometer(text);
        }
        return link.append(DataFormat.formatMicrometer(text)).toString();
    }

    /**
     * @param customParams
     * 计算
     */
    private void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        //清除当前期间的旧数据
        clearCurrentPeriod(orgid,skssqq,skssqz);

        //策略未勾选 deduct3 时,不参与计算
        Object policy = customParams.get("policy");
        // A missing policy entry does not block the calculation; only an explicit false on deduct3
        // does.
        if (policy != null && !((DynamicObject)policy).getBoolean("deduct3")){
            return;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        int itemNo = 0;
        for (String itemType : itemTypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_b105014_3_summary");
            itemNo++;
            dynamicObject.set("itemno", itemNo);
            dynamicObject.set("itemtype", itemType);
            dynamicObject.set("amount", calcAmount(itemType,AMOUNT,customParams));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // All 13 rows are saved in a single batch after every amount has been computed.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    //清除当前期间的旧数据
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete("tccit_b105014_3_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * 计算数据
     * @param rowType 行类型
     * @param columnType 列类型
     * @param customParams 参数
     * @return 计算结果
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Each branch stores its result in dataMap before returning, and derived items read those
        // entries, defaulting to zero when absent. Example: sjfsje 100 and yqndjz 20 give kcjs
        // 120. gzxj 1000 with kcbl 8 gives kcxe 80.00, so ssje is min(120, 80) = 80. With zzje
        // 150, tze is 150 − 80 = 70 and jzyhndkce is 120 − 80 = 40.
        BigDecimal amount = BigDecimal.ZERO;
        if ("zzje".equals(rowType)){
            amount = getAmount(customParams,columnType, "zzje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;

        }
        if ("sjfsje".equals(rowType)){
            amount = getAmount(customParams,columnType, "sjfsje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;

        }
        if ("yqndjz".equals(rowType)){
            String preYearSbbid = getPreYearSbbid(customParams);
            // Reads the zgjyjfzc value of row 7 on the previous year's return; if no such row
            // exists the carried-over amount is zero.
            DynamicObject dynObj = QueryServiceHelper.queryOne("tccit_qysds_a105050", "zgjyjfzc",
                    new QFilter[]{new QFilter("sbbid", "=", preYearSbbid),
                            new QFilter("ewblxh", "=", "7")});
            amount = dynObj != null ? dynObj.getBigDecimal("zgjyjfzc") : BigDecimal.ZERO;
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if ("kcjs".equals(rowType)){
            BigDecimal amount3 = dataMap.getOrDefault(getKey("sjfsje", columnType), BigDecimal.ZERO);
            BigDecimal amount4 = dataMap.getOrDefault(getKey("yqndjz", columnType), BigDecimal.ZERO);
            amount = amount3.add(amount4);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if ("gzxj".equals(rowType)){
            Long orgid = Long.parseLong((String)customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
            // Wage total comes from the salary summary row of type salarystock for the same
            // organisation and exact period; it is zero when that row is absent.
            QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "=", "salarystock");
            QFilter orgFilter = new QFilter("orgid", "=", orgid);
            QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
            DynamicObject dynObj = QueryServiceHelper.queryOne("tccit_salary_summary"
                    , "taxamount",
                    new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
            amount = dynObj != null ? dynObj.getBigDecimal("taxamount") : BigDecimal.ZERO;
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if ("kcbl".equals(rowType)){
            amount = getRate(customParams);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if ("kcxe".equals(rowType)){
            BigDecimal gzxj = dataMap.getOrDefault(getKey("gzxj", columnType), BigDecimal.ZERO);
            BigDecimal kcbl = dataMap.getOrDefault(getKey("kcbl", columnType), BigDecimal.ZERO);
            // kcbl is a percentage, so the product is divided by 100 and rounded half-up to 2
            // decimals.
            amount = gzxj.multiply(kcbl).divide(new BigDecimal(100),2, RoundingMode.HALF_UP);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if ("ssje".equals(rowType)){
            BigDecimal kcjs = dataMap.getOrDefault(getKey("kcjs", columnType), BigDecimal.ZERO);
            BigDecimal kcxe = dataMap.getOrDefault(getKey("kcxe", columnType), BigDecimal.ZERO);
            // Takes the smaller of the deduction base and the limit; when they are equal, kcjs is
            // returned.
            amount = kcjs.compareTo(kcxe) > 0? kcxe : kcjs;
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if ("tze".equals(rowType)){
            BigDecimal zzje = dataMap.getOrDefault(getKey("zzje", columnType), BigDecimal.ZERO);
            BigDecimal ssje = dataMap.getOrDefault(getKey("ssje", columnType), BigDecimal.ZERO);
            amount = zzje.subtract(ssje);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if ("jzyhndkce".equals(rowType)){
            BigDecimal kcjs = dataMap.getOrDefault(getKey("kcjs", columnType), BigDecimal.ZERO);
            BigDecimal ssje = dataMap.getOrDefault(getKey("ssje", columnType), BigDecimal.ZERO);
            amount = kcjs.subtract(ssje);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        // Heading rows and any unmatched type land here and are recorded as zero.
        dataMap.put(getKey(rowType, columnType), amount);
        return amount;
    }

    /**
     * 获取明细表中的金额
     * @param customParams
     * @param columnType
     * @param entrytype
     * @return
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String columnType,String entrytype) {
        // Only the entry type and the column's item number are passed; every other filter argument
        // is null, and the lookup runs against the tccit_edu_limit_tz_detail entry.
        String itemnumber = projects.get(columnType);
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_edu_limit_tz_detail");
    }

    /**
     * 获取扣除比例
     * @param customParams
     * @return
     */
    private BigDecimal getRate(Map<String, Object> customParams) {
        String orgId = String.valueOf(customParams.get("orgid"));
        String skssqq = String.valueOf(customParams.get("skssqq"));
        String skssqz = String.valueOf(customParams.get("skssqz"));
        List<String> deductionRateList = AssistService.queryAssistParams("ZGJYJFXEKC", orgId, skssqq, skssqz);
        // Uses the first configured value only; an empty list gives a zero rate, while a
        // non-numeric value throws NumberFormatException.
        return CollectionUtils.isEmpty(deductionRateList)? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }

    /**
     * 获取上一年度申报表的sbbid
     */
    private String getPreYearSbbid(Map<String, Object> customParams) {
        String orgid = (String)customParams.get("orgid");
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        // Unlike getRate, this casts the params to String, so a non-string orgid or date throws
        // ClassCastException.
        String preYearSbbid = YbnsrService.queryYbnsrPre(orgid, "qysdsnb", skssqq, skssqz, -12);
        return preYearSbbid;
    }

    /**
     * 获取key
     * @param rowType 行
     * @param columnType 列
     * @return 唯一id
     */
    private String  getKey(String rowType, String columnType){
        // For example, getKey("kcjs", "amount") gives "kcjs&amount".
        return rowType + "&" + columnType;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
       // The grid is looked up by the key of the control that raised the event, and the row's
       // itemtype tells the dialog which detail lines to show.
       int rowIndex = evt.getRowIndex();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        EntryGrid itemsEntity = (EntryGrid) this.getControl(key);
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype", rowIndex));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Writes into the view's own custom params map, so these keys stay on it after the dialog
        // closes; createParams writes the same keys.
        customParams.put("columnType",evt.getFieldName());
        customParams.put("entrytype",itemtype);
        // projects only knows amount, so a click on any other field sends a null item number.
        customParams.put("itemnumber", projects.get(evt.getFieldName()));
        customParams.put("entryname", "tccit_edu_limit_tz_detail");
        showForm(customParams,TCCIT_DETAIL_TZ_DIALOG);
    }
    private void showForm(Map<String,Object> customParams, String formId){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The detail dialog opens modally in add-new status and receives the caller's map as its
        // parameters.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //新增
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);

    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Engine entry point that recalculates and saves but does not call initData, so an open
        // grid is not refreshed by it.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the same period as calc does, but reads the organisation and dates from the
        // engine model instead of the form parameters.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        //清除当前期间的旧数据
        clearCurrentPeriod(orgid,skssqq,skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is linkable, whatever entry name is passed.
        return Sets.newHashSet(AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Returns the view's own parameter map after changing it in place, not a copy.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entrytype = row.getString("itemtype");
        customParams.put("entryname", "tccit_edu_limit_tz_detail");
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("itemnumber",projects.get(column));
        return customParams;
    }

    /**
     * 获取下一层级定义的bizObserver
     * 当前layer依赖定义的bizObserver有哪些
     * @return
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Keys are simple class names: this node is listed as depending on SalaryTZFormPlugin,
        // whose salary summary feeds the gzxj row. Renaming either class changes these keys.
        HashMap<String, List<String>> map = new HashMap() {{
            this.put(EduLimitTZFormPlugin.class.getSimpleName(), Collections.singletonList(
                    SalaryTZFormPlugin.class.getSimpleName()
            ));
        }};
        return map;
    }

}
