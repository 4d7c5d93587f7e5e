/*
 * Builds and shows an insurance ledger summary for one organisation and tax period, kept as rows
 * of tccit_insurance_summary. On opening, calc may recompute every row in itemTypes order through
 * calcAmount, where later rows read earlier results from the shared dataMap; it then deletes the
 * period's saved rows and saves the new set. initData reads the saved rows back into the
 * entryentity grid, formatted by formatData. Clicking a grid link opens a modal detail dialog for
 * that row, and the Observer and engine overrides expose recomputation and period cleanup to other
 * callers.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 保险台账计算 form plugin
 *
 */
public class InsuranceTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    // 展示弹框标识
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    // 类型编码
    public static final List<String> itemTypes = Lists.newArrayList(
            "001",
            "zzje",
            "non_allow",
            "match_pay",
            "002",
            "income_amount",
            "surrender",
            "rate",
            "limit",
            "003",
            "curr_year_limit",
            "sum_before_year_deduct",
            "curr_year_deduct_before",
            "sum_after_year_ductct",
            "nstzje"
    );
    // 标题行
    public static final Set<String> titles = Sets.newHashSet(
            "001",
            "002",
            "003"
    );
    /**
     * Field names shared by the summary entity query, the newly built summary objects and the
     * entryentity grid rows.
     */
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String AMOUNT = "amount";
    // 该map保存当前汇总
    private Map<String, BigDecimal> dataMap = new HashMap<>();
    // 列对应的项目编码
    private static Map<String, String> projects = new HashMap<>();
    // 行类型对应的明细分录类型
    private static Map<String, String> entrytypes = new HashMap<>();
    static {
        // 初始化列对应的项目编码
        projects.put("amount", "3010601");
        // 初始化行类型对应的明细分录类型
        entrytypes.put("zzje", "zzjeqs");
        // Only these four rows have a drill-down entry type, so hyperLinkClick passes null for any
        // other row; they are also the four rows formatData returns without the "<nolink>" prefix.
        entrytypes.put("non_allow", "byxkcje");
        entrytypes.put("income_amount", "bfsr");
        entrytypes.put("surrender", "tbje");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 超链接点击事件
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取父界面传来参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Whether or not a recalculation runs, initData then shows whatever is saved for the
        // period, so a skipped recalculation shows the last saved result.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    private void initData() {
        // 获取父界面传来参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取组织id
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        // 起始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // 结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        // 取已经存在的明细取出
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // 查询字段
        String selectFields = ITEM_NO + "," + ITEM_TYPE + "," + AMOUNT;
        // Rows come back sorted by item number, which calc assigns 1 to 15 in itemTypes order, so
        // the grid follows the itemTypes order.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_insurance_summary", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        if (CollectionUtils.isEmpty(query)) {
            // With no saved rows the grid is left as it was rather than cleared.
            return;
        }
        // 清空分录
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");
        // All rows are created first and then filled by position, so the row count must equal the
        // query size.
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();

        int rowIndex = 0;
        for (DynamicObject object : query) {
            DynamicObject data = entryentity.get(rowIndex);
            String itemType = object.getString(ITEM_TYPE);
            dynamicObjectType.getProperty(ITEM_NO).setValueFast(data, object.get(ITEM_NO));
            dynamicObjectType.getProperty(ITEM_TYPE).setValueFast(data, itemType);
            dynamicObjectType.getProperty(AMOUNT).setValueFast(data, formatData(object.getBigDecimal(AMOUNT), itemType, AMOUNT));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 格式化钻取项目
     *
     * @param data       数据
     * @param rowtype    行类型
     * @param columnType 列类型
     * @return 钻取数据
     */
    private String formatData(BigDecimal data, String rowtype, String columnType) {
        // Title rows 001, 002 and 003 show an empty cell even though calc saves zero for them.
        if (titles.contains(rowtype)) {
            return "";
        }
        StringBuilder link = new StringBuilder("<nolink>");
        // Rounds half-up to two places before display, e.g. 1234.565 becomes "1234.57" before
        // thousands grouping or rate formatting.
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        if (Lists.newArrayList("zzje", "non_allow", "income_amount", "surrender").contains(rowtype)) {
            return DataFormat.formatMicrometer(text);
        } else if ("rate".equals(rowtype)) {
            return link.append(DataFormat.formatRate(text)).toString();
        }
        return link.append(DataFormat.formatMicrometer(text)).toString();
    }


    private void calc(Map<String, Object> customParams) {
        // 每次重新计算清空数据map
        dataMap.clear();
        // 获取组织id
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        // 起始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // 结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        DynamicObjectCollection sum = new DynamicObjectCollection();
        // Item numbers run 1 to 15 in list order; initData sorts on them to rebuild the grid
        // order.
        int itemNo = 0;
        // 循环计算每一行
        for (String itemType : itemTypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_insurance_summary");
            dynamicObject.set(ITEM_NO, ++itemNo);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set(AMOUNT, calcAmount(itemType, AMOUNT, customParams));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // 清空当前汇总
        clearCurrentPeriod(orgid, skssqq, skssqz);
        // 将汇总数据保存
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    // 清空当前汇总
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete("tccit_insurance_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * 计算每个单元数据
     *
     * @param rowType       行类型
     * @param columnType    列类型
     * @param customParams  参数
     * @return 该行该列金额
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Every branch records its result under the rowType&columnType key so later rows can read
        // it; the four detail rows take their amount from tccit_insurance_det by entry type.
        if ("zzje".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "zzjeqs");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("non_allow".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "byxkcje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("match_pay".equals(rowType)) {
            BigDecimal zzjeAmount = dataMap.getOrDefault(getKey("zzje", columnType), BigDecimal.ZERO);
            BigDecimal nonAllowAmount = dataMap.getOrDefault(getKey("non_allow", columnType), BigDecimal.ZERO);
            // Example used through the rest of this method: zzje 500.00 minus non_allow 100.00
            // gives match_pay 400.00.
            BigDecimal matchPay = zzjeAmount.subtract(nonAllowAmount).setScale(2, RoundingMode.HALF_UP);
            dataMap.put(getKey(rowType, columnType), matchPay);
            return matchPay;
        } else if ("income_amount".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "bfsr");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("surrender".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "tbje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("rate".equals(rowType)) {
            // The rate is stored as a percentage and divided by 100 in the limit branch.
            BigDecimal rate = getRate(customParams);
            dataMap.put(getKey(rowType, columnType), rate);
            return rate;
        } else if ("limit".equals(rowType)) {
            BigDecimal incomeAmount = dataMap.getOrDefault(getKey("income_amount", columnType), BigDecimal.ZERO);
            BigDecimal surrender = dataMap.getOrDefault(getKey("surrender", columnType), BigDecimal.ZERO);
            BigDecimal rate = dataMap.getOrDefault(getKey("rate", columnType), BigDecimal.ZERO);
            // Example: income 3000.00 minus surrender 500.00 is 2500.00, times rate 15 is 37500,
            // divided by 100 gives limit 375.00; division by 100 always terminates, so no rounding
            // mode is needed there.
            BigDecimal limit = incomeAmount.subtract(surrender).multiply(rate).divide(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
            // A negative base, such as surrender above income, gives a limit of zero.
            limit = limit.max(BigDecimal.ZERO);
            dataMap.put(getKey(rowType, columnType), limit);
            return limit;
        } else if ("curr_year_limit".equals(rowType)) {
            BigDecimal matchPay = dataMap.getOrDefault(getKey("match_pay", columnType), BigDecimal.ZERO);
            BigDecimal limit = dataMap.getOrDefault(getKey("limit", columnType), BigDecimal.ZERO);
            // Example: match_pay 400.00 minus limit 375.00 gives 25.00; if match_pay were 300.00
            // the negative result would be floored to 0.
            BigDecimal currYearLimit = matchPay.subtract(limit).setScale(2, RoundingMode.HALF_UP);
            currYearLimit = currYearLimit.max(BigDecimal.ZERO);
            dataMap.put(getKey(rowType, columnType), currYearLimit);
            return currYearLimit;
        } else if ("sum_before_year_deduct".equals(rowType)) {
            // 取上年度申报表数据
            return getOne(rowType, columnType, "tccit_qysds_a105060", "ljjzyhndkce", new QFilter[]{new QFilter("sbbid", "=", getPreYearSbbid(customParams))}, "ljjzyhndkce");
        } else if ("curr_year_deduct_before".equals(rowType)) {
            BigDecimal sumBeforeYearDeduct = dataMap.getOrDefault(getKey("sum_before_year_deduct", columnType), BigDecimal.ZERO);
            BigDecimal limit = dataMap.getOrDefault(getKey("limit", columnType), BigDecimal.ZERO);
            BigDecimal matchPay = dataMap.getOrDefault(getKey("match_pay", columnType), BigDecimal.ZERO);
            // Example with sum_before 80.00: limit 375.00 minus match_pay 400.00 is -25.00,
            // min(80.00, -25.00) is -25.00, floored to 0; with match_pay 300.00 the diff is 75.00
            // and min(80.00, 75.00) gives 75.00.
            BigDecimal diff = limit.subtract(matchPay).setScale(2, RoundingMode.HALF_UP);
            BigDecimal min = sumBeforeYearDeduct.min(diff);
            BigDecimal currYearDeductBefore = min.max(BigDecimal.ZERO);
            dataMap.put(getKey(rowType, columnType), currYearDeductBefore);
            return currYearDeductBefore;
        } else if ("sum_after_year_ductct".equals(rowType)) {
            BigDecimal currYearLimit = dataMap.getOrDefault(getKey("curr_year_limit", columnType), BigDecimal.ZERO);
            BigDecimal sumBeforeYearDeduct = dataMap.getOrDefault(getKey("sum_before_year_deduct", columnType), BigDecimal.ZERO);
            BigDecimal currYearDeductBefore = dataMap.getOrDefault(getKey("curr_year_deduct_before", columnType), BigDecimal.ZERO);
            // Carried-forward balance = this year's excess + prior balance − amount used this
            // year; the sum is not rescaled, so its scale is whatever the addends
            // carry.
            BigDecimal sumAfterYearDuctct = currYearLimit.add(sumBeforeYearDeduct).subtract(currYearDeductBefore);
            // Example: 25.00 + 80.00 - 0 gives 105.00; with match_pay 300.00 it is 0 + 80.00 -
            // 75.00 = 5.00.
            dataMap.put(getKey(rowType, columnType), sumAfterYearDuctct);
            return sumAfterYearDuctct;
        } else if ("nstzje".equals(rowType)) {
            BigDecimal nstzje;
            BigDecimal matchPay = dataMap.getOrDefault(getKey("match_pay", columnType), BigDecimal.ZERO);
            BigDecimal limit = dataMap.getOrDefault(getKey("limit", columnType), BigDecimal.ZERO);
            BigDecimal noAllow = dataMap.getOrDefault(getKey("non_allow", columnType), BigDecimal.ZERO);
            BigDecimal currYearDeductBefore = dataMap.getOrDefault(getKey("curr_year_deduct_before", columnType), BigDecimal.ZERO);
            // Example: match_pay 400.00 exceeds limit 375.00, so 100.00 + 400.00 - 375.00 =
            // 125.00; with match_pay 300.00 the else branch gives 100.00 - 75.00 = 25.00.
            if (matchPay.compareTo(limit) > 0) {
                nstzje = noAllow.add(matchPay).subtract(limit).setScale(2, RoundingMode.HALF_UP);
            } else {
                nstzje = noAllow.subtract(currYearDeductBefore).setScale(2, RoundingMode.HALF_UP);
            }
            dataMap.put(getKey(rowType, columnType), nstzje);
            return nstzje;
        }
        // Title rows and any unlisted type are saved as zero and still recorded in dataMap.
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype) {
        // Only the "amount" column has a project code, "3010601"; any other column passes null.
        String itemnumber = projects.get(columnType);
        return this.getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_insurance_det");
    }

    // 生成map的key
    private String getKey(String rowType, String columnType) {
        // Example: row limit and column amount give the key "limit&amount".
        return rowType + "&" + columnType;
    }

    private BigDecimal getRate(Map<String, Object> customParams) {
        String orgId = String.valueOf(customParams.get("orgid"));
        String skssqq = String.valueOf(customParams.get("skssqq"));
        String skssqz = String.valueOf(customParams.get("skssqz"));
        // Only the first returned value is used; an empty result gives a rate of zero, and a
        // non-numeric value makes the BigDecimal constructor throw NumberFormatException.
        List<String> deductionRateList = AssistService.queryAssistParams("BXQYYJSXF", orgId, skssqq, skssqz);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }

    // 取上年度申报表id
    private String getPreYearSbbid(Map<String, Object> customParams) {
        // These parameters are cast to String, unlike getRate, which uses String.valueOf, so a
        // non-String value fails here.
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        return YbnsrService.queryYbnsrPre(orgid, "qysdsnb_dg", skssqq, skssqz, -12);
    }

    /**
     * 获取查询结果中第一条数据中的字段值
     *
     * @param rowType      行类型
     * @param columnType   列类型
     * @param entityName   查询实体
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @param alias        取值字段
     * @return 对应字段值
     */
    private BigDecimal getOne(String rowType, String columnType, String entityName, String selectFields, QFilter[] filters, String alias) {
        DynamicObject object = QueryServiceHelper.queryOne(entityName, selectFields, filters);
        // A missing record counts as zero rather than failing the recalculation.
        BigDecimal result = object != null ? object.getBigDecimal(alias) : BigDecimal.ZERO;
        dataMap.put(getKey(rowType, columnType), result);
        return result;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The clicked row's item type selects the detail entry type from entrytypes.
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype", rowIndex));
        // 获取父界面传来参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The drill-down keys are put into this form's custom parameter map, and that same map is
        // handed to the dialog along with orgid and the period dates.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytypes.get(itemtype));
        customParams.put("itemnumber", projects.get(evt.getFieldName()));
        customParams.put("entryname", "tccit_insurance_det");
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }


    private void showForm(Map<String, Object> customParams, String formId) {
        // 弹界面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The detail dialog opens modally in ADDNEW status with the parameters set above.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recomputes and saves only; the grid is filled by initData, which this path does not
        // call.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // 获取组织id
        Long orgid = Long.parseLong(model.getOrgId());
        // 起始日期
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        // 结束日期
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Deletes only this organisation's rows for exactly this period and the listed item types,
        // with the same filters calc uses before saving.
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }
}
