/*
 * Builds, stores and shows a table that adjusts business entertainment expenses for one
 * organisation and tax period (orgid, skssqq, skssqz). When the form is created, calc may rebuild
 * the saved summary rows: it deletes them, works out each row in a fixed order and saves them
 * again. initData then reads those rows back into the entry grid. calc shares the dataMap field
 * with calcAmount, so later rows can use values that earlier rows just stored. Clicks on certain
 * amount cells open a modal detail dialog, and the engine hooks (calcSummery, deleteData,
 * createParams, getNodeDependentOn) let the same calculation run outside the form.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

/**
 * @Description 业务招待费调整表-取业务招待费与按税法规定可以扣除的金额中较小的金额，计算纳税调整金额
 */
public class BusinessEntertainmentCostTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /**
     * Row codes in calculation and display order, numbered 1 to 12 as itemno when saved. The order
     * matters because some rows read results that earlier rows put into dataMap.
     */
    private final List<String> itemTypes  = Lists.newArrayList(
            "001", "002", "003", "003_01", "003_02", "003_03", "003_04", "003_05", "003_06", "004", "004_01", "004_02");
    /**
     * Heading rows: calcAmount gives them an empty amount, and initData shows them blank.
     */
    private final Set<String>  titleRows  = Sets.newHashSet("003", "004");
    /**
     * The only rows whose grid amount is not prefixed with "<nolink>" by getFormatData, so only
     * these show as hyperlinks.
     */
    private final Set<String>  linkList   = Sets.newHashSet("001", "002", "003_01");
    private static final String ITEM_NO        = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String AMOUNT = "amount";
    private static final String SUMARRY_ENTITY = "tccit_ywzdf_tz_summary";
    private static final String YWZDF_TZ_DETAIL = "tccit_ywzdf_tz_detail";

    /**
     * Results of the current calculation, keyed by getKey as "row&column", for example
     * "003_01&amount". calc clears it at the start of each run.
     */
    private Map<String, String> dataMap = new HashMap<>();
    /**
     * Maps each rate row to the assist parameter number that getRate looks up.
     */
    private Map<String, String> rateNumberMaps = new HashMap<String, String>() {
        {
            put("003_02", "YWZDF01");
            put("003_05", "YWZDF02");
        }
    };

    /**
     * Maps a grid column to the rule project number used to fetch detail amounts and passed to the
     * detail dialog as itemnumber.
     */
    private Map<String, String> columnToRuleProjects = new HashMap<String, String>() {
        {
            put(AMOUNT, "30102");
            put("originalamount", "ywzdfdg");
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // This is the form's own parameter map, so whatever is put into it later stays for the
        // rest of the form's life.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs on customParams before the recalculation check and calc, which reads the "policy"
        // entry from the same map.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs after any recalculation, so the grid shows the summary rows just saved.
        initData();

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("itemnumber", columnToRuleProjects.get(evt.getFieldName()));
        customParams.put("entryname", YWZDF_TZ_DETAIL);
        String entrytype;
        // Row indexes are 0-based and follow the itemno order set by initData. Index 0 is 001, 1
        // is 002 and 3 is 003_01 (index 2 is the heading 003). These are the same rows as
        // linkList, and any other row opens nothing.
        switch (rowIndex) {
            case 0:
                entrytype = "zzje";
                break;
            case 1:
                entrytype = "swkjje";
                break;
            case 3:
                entrytype = "ywzdf_sr";
                String original_amount_field = "originalamount";
                QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "=", "003_01");
                // Uses the same org and period filters as calc, so the sum covers the summary row
                // that calc saved with originalamount.
                QFilter qFilter2 = new QFilter("orgid", "=", Long.parseLong((String) customParams.get("orgid")));
                QFilter qFilter1 = new QFilter("skssqq", "=", DateUtils.stringToDate((String) customParams.get("skssqq")));
                QFilter qFilter = new QFilter("skssqz", "=", DateUtils.stringToDate((String) customParams.get("skssqz")));
                DynamicObjectCollection query = QueryServiceHelper.query(SUMARRY_ENTITY, original_amount_field, new QFilter[]{itemtypeFilter, qFilter, qFilter1, qFilter2});
                // An empty or missing originalamount counts as zero. Example: stored values
                // "1200.00" and "" give a sum of 1200.00.
                BigDecimal sum = query.stream().map(s -> StringUtil.isEmpty(s.getString(original_amount_field)) ? BigDecimal.ZERO : s.getBigDecimal(original_amount_field)).reduce(BigDecimal.ZERO, BigDecimal::add);
                customParams.put(original_amount_field, sum);
                // Replaces the itemnumber set above, so this dialog uses the "ywzdfdg" project
                // instead of the clicked column's project.
                customParams.put("itemnumber", columnToRuleProjects.get(original_amount_field));
                break;
            default:
                return;
        }
        customParams.put("entrytype", entrytype);
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void initData() {
        // 从汇总表中取数填充到列表
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        //取数
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = String.format("%s,%s,%s", ITEM_NO, ITEM_TYPE, AMOUNT);
        // Sorting by itemno keeps the grid rows in itemTypes order, which the row indexes in
        // hyperLinkClick and getEntryType depend on.
        DynamicObjectCollection query = QueryServiceHelper.query(SUMARRY_ENTITY, selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // If there are no summary rows, for example after calc stopped because of the policy, the
        // grid is left as it is.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        //填充到列表中
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // Creates exactly one entry row per queried row, so the grid row index always equals the
        // loop index.
        model.batchCreateNewEntryRow("entryentity", query.size());
        //通过操作entryentity的行数据来填充列表数据
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            String itemType = dynamicObject.getString(ITEM_TYPE);
            DynamicObject data = entryentity.get(rowIndex);
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_TYPE).setValueFast(data, dynamicObject.getString(ITEM_TYPE));
            // Heading rows get an empty string. Other amounts are rounded half-up to 2 decimals
            // before formatting. Example: 1234.567 becomes "1234.57".
            dot.getProperty(AMOUNT).setValueFast(data
                    , titleRows.contains(dynamicObject.getString(ITEM_TYPE)) ? "" : getFormatData(itemType,
                            dynamicObject.getBigDecimal(AMOUNT).setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    /**
     * columnType here is really the row code. Rates go through formatRate. Other non-blank values
     * go through formatMicrometer. Rows outside linkList get a "<nolink>" prefix.
     */
    private String getFormatData(String columnType, String data){
        StringBuilder link = new StringBuilder("<nolink>");
        if ("003_02".equals(columnType) || "003_05".equals(columnType)) {
            data = DataFormat.formatRate(data);
        } else {
            if (StringUtil.isNotBlank(data)) {
                data = DataFormat.formatMicrometer(data);
            }
        }

        if (!linkList.contains(columnType)) {
            data = link.append(data).toString();
        }
        return data;
    }

    private void calc(Map<String, Object> customParams) {
        // calcAmount reads earlier rows from dataMap, so values left from an earlier run must not
        // be mixed in.
        dataMap.clear();
        //清除已有的汇总表数据
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // The delete runs before the policy check, so when deduct1 is false the period ends up
        // with no summary rows at all.
        DeleteServiceHelper.delete(SUMARRY_ENTITY, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});

        //查看策略
        Object policy = customParams.get("policy");
        // With no policy in customParams, the calculation always goes ahead.
        if (policy != null) {
            if (!((DynamicObject) policy).getBoolean("deduct1")) {
                return;
            }
        }

        //开始计算
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // Rows must be worked out in list order: 003_03 needs 003_01 and 003_02, 003_06 needs
        // 003_04 and 003_05, 004_01 needs 002, 003_03 and 003_06, and 004_02 needs 001 and 004_01.
        for (int i = 0; i < itemTypes.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMARRY_ENTITY);
            dynamicObject.set(ITEM_NO, i + 1);
            dynamicObject.set(ITEM_TYPE, itemTypes.get(i));
            dynamicObject.set(AMOUNT, calcAmount(itemTypes.get(i), AMOUNT, customParams));
            if(StringUtil.equals(itemTypes.get(i),"003_01")){
                // Must come after calcAmount for 003_01, which is what stores the originalamount
                // entry in dataMap.
                dynamicObject.set("originalamount", dataMap.get(getKey(itemTypes.get(i), "originalamount")));
            }
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }

        //保存汇总表
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the cell value for one row and also stores it in dataMap under getKey(rowType,
     * columnType), so later rows can read it. Rows with no matching branch, or a product whose
     * inputs are missing, store and return an empty string.
     */
    private Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        if (titleRows.contains(rowType)) {
            return "";
        }
        //定义键
        String key = getKey(rowType, columnType);
        if ("001".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "zzje", false);
            dataMap.put(key, amount.toString());
            return amount.toString();
        } else if ("002".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "swkjje", false);
            dataMap.put(key, amount.toString());
            return amount.toString();
        } else if ("003_01".equals(rowType)) {
            String orgId = String.valueOf(customParams.get("orgid"));
            String skssqq = String.valueOf(customParams.get("skssqq"));
            String skssqz = String.valueOf(customParams.get("skssqz"));

            //查询营业收入金额
            QFilter orgIdFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
            QFilter skssqqFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
            QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
            QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "=", "001");
            DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("tccit_dg_a100000_1_sum", AMOUNT, new QFilter[]{orgIdFilter, skssqqFilter, skssqzFilter, itemtypeFilter});
            // If there is no revenue summary row for the period, the amount counts as zero.
            BigDecimal dgyysr = dynamicObject1 != null ? dynamicObject1.getBigDecimal(AMOUNT) : BigDecimal.ZERO;

            //查询视同销售汇总表
            QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
            QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)).and(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
            DynamicObjectCollection query = QueryServiceHelper.query("tccit_thinkofsell_summary", "sum(income) as income,sum(adjustamount) as adjustamount", new QFilter[]{orgFilter, dateFilter});
            // The aggregate query sums income over every sales summary row for the org and period.
            // If no row comes back, the income counts as zero.
            BigDecimal stxsIncome = query == null || query.size() == 0 ? BigDecimal.ZERO : query.get(0).getBigDecimal("income");

            BigDecimal adjustamount = getAmount(customParams, "originalamount", "ywzdf_sr", true);
            BigDecimal originalamount = stxsIncome.add(dgyysr).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal xsyysr = adjustamount.add(originalamount).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(key, xsyysr.toString());
            dataMap.put(getKey(rowType, "originalamount"), originalamount.toString());
            return xsyysr.toString();
        } else if ("003_02".equals(rowType)) {
            String rate = getRate(rowType, columnType, customParams);
            dataMap.put(key, rate);
            return rate;
        } else if ("003_03".equals(rowType)) {
            String amount = dataMap.get(getKey("003_01", columnType));
            String rate = dataMap.get(getKey("003_02", columnType));
            if (amount != null && rate != null) {
                // The rate is divided by 100. Example: amount 1250.00 and rate 60.00 give 750.00.
                // A result that is not positive is stored as "0", while the computed value itself
                // is returned.
                BigDecimal deduct = new BigDecimal(amount).multiply(new BigDecimal(rate)).divide(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                dataMap.put(key, deduct.compareTo(BigDecimal.valueOf(0)) > 0 ? deduct.toString() : "0");
                return deduct;
            }
        } else if ("003_04".equals(rowType)) {
            // Copies the value of row 002 into this row.
            String amount = dataMap.get(getKey("002", columnType));
            dataMap.put(key, amount);
            return amount;
        } else if ("003_05".equals(rowType)) {
            String rate = getRate(rowType, columnType, customParams);
            dataMap.put(key, rate);
            return rate;
        } else if ("003_06".equals(rowType)) {
            String amount = dataMap.get(getKey("003_04", columnType));
            String rate = dataMap.get(getKey("003_05", columnType));
            if (amount != null && rate != null) {
                BigDecimal deduct = new BigDecimal(amount).multiply(new BigDecimal(rate)).divide(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                dataMap.put(key, deduct.compareTo(BigDecimal.valueOf(0)) > 0 ? deduct.toString() : "0");
                return deduct;
            }
        } else if ("004_01".equals(rowType)) {
            String row002 = dataMap.get(getKey("002", columnType));
            String row003_03 = dataMap.get(getKey("003_03", columnType));
            String row003_06 = dataMap.get(getKey("003_06", columnType));
            // new BigDecimal needs all three stored values to be numeric strings.
            List<BigDecimal> list = Lists.newArrayList(row002, row003_03, row003_06).stream().map(s -> new BigDecimal(s)).collect(Collectors.toList());
            // Sorting ascending and taking the first gives the smallest value. Example: 800, 750
            // and 6.25 give 6.25.
            String decimal = list.stream().sorted().findFirst().orElse(BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            dataMap.put(key, decimal);
            return decimal;
        } else if ("004_02".equals(rowType)) {
            String row001 = dataMap.get(getKey("001", columnType));
            String row004_01 = dataMap.get(getKey("004_01", columnType));
            // Example: row 001 of 1000.00 minus row 004_01 of 6.25 gives 993.75.
            String tiaoz = new BigDecimal(row001).subtract(new BigDecimal(row004_01)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            dataMap.put(key, tiaoz);
            return tiaoz;

        }
        dataMap.put(key, "");
        return "";
    }

    /**
     * Turns the column into a rule project number through columnToRuleProjects, then passes it to
     * the inherited getCellAmount with the detail entity and entry type.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype, boolean isAJustAmount) {
        String itemnumber = columnToRuleProjects.get(columnType);
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, YWZDF_TZ_DETAIL);
    }

    /**
     * Builds the dataMap key, for example "003_02&amount".
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    private String getRate(String rowType, String columnType, Map<String, Object> customParams) {
        String orgId = String.valueOf(customParams.get("orgid"));
        String skssqq = String.valueOf(customParams.get("skssqq"));
        String skssqz = String.valueOf(customParams.get("skssqz"));
        // Gets the values of the assist parameter for this rate row, for the org and period as
        // passed in.
        List<String> deductionRateList = AssistService.queryAssistParams(rateNumberMaps.get(rowType), orgId, skssqq, skssqz);
        // Uses the first value returned. If there are none, the rate is 0, so the result is
        // "0.00".
        BigDecimal rate = CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.valueOf(0) : new BigDecimal(deductionRateList.get(0));
        return rate.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * Opens the form as a modal in add-new status, passing the same parameter map the current form
     * uses.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Gets the org and period from the engine model, but otherwise uses the same filters as
        // the delete in calc.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(SUMARRY_ENTITY, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entrytype = getEntryType(row.getInt("seq"));
        customParams.put("entryname", YWZDF_TZ_DETAIL);
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        // The 003_01 row (ywzdf_sr) always uses the "ywzdfdg" project, whatever the column. Other
        // rows look up their column.
        customParams.put("itemnumber", "ywzdf_sr".equals(entrytype) ? "ywzdfdg" : columnToRuleProjects.get(column));
        return customParams;
    }

    /**
     * Any seq other than 1, 2 or 4 gives null.
     */
    public String getEntryType(int rowIndex) {
        String entrytype = null;
        if (rowIndex == 1) {
            entrytype = "zzje";
        } else if (rowIndex == 2) {
            entrytype = "swkjje";
        } else if (rowIndex == 4) {
            entrytype = "ywzdf_sr";
        }
        return entrytype;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Declares that this calculation depends on the A100000_1_DG and ThinkOfSell plugins. Row
        // 003_01 reads the revenue and sales summaries those nodes fill.
        return new HashMap<String, List<String>>() {{
            put(BusinessEntertainmentCostTZFormPlugin.class.getSimpleName(), Lists.newArrayList(A100000_1_DGFormPlugin.class.getSimpleName(), ThinkOfSellFormPlugin.class.getSimpleName()));
        }};
    }
}
