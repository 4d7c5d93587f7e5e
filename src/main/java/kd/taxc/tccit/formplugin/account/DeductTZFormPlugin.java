/*
 * Calculates and shows a five-column deduction adjustment table, with one column each for gonghui,
 * zhigong, yanglao, yiliao and dangfei. calc first deletes the stored tccit_deduct_summary records
 * for the organisation and period. Then, unless the policy turns off deduct10, it works through
 * itemTypes in order, caching each cell in dataMap so later rows can read earlier ones, and saves
 * one record per column. initData reads those records back and lays them out transposed, one grid
 * row per itemTypes entry. Clicks on amount cells open a modal detail dialog whose parameters name
 * the clicked cell.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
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
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Besides the form events, it overrides calcSummery, deleteData, linkAmountCellNames, createParams
 * and getNodeDependentOn, which recalculate, clear and describe the same stored data without going
 * through initData.
 */
public class DeductTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    /**
     * Form id of the modal dialog that hyperLinkClick opens from the zzje and sjje cells.
     */
    public final static String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /**
     * Row order of both the grid and the calculation. Rows 001, 002 and 003 are titles, which
     * calcAmount sets to zero and initData leaves blank. zzje, sjje, salary and rate must come
     * before limitamount, taxamount and nstzje, because those read earlier results from dataMap.
     * Index 1 is zzje and index 2 is sjje, which hyperLinkClick relies on.
     */
    public final List<String> itemTypes = Lists.newArrayList("001", "zzje", "sjje", "002", "salary",
            "rate", "limitamount", "003", "taxamount", "nstzje");

    // 标题列
    public final Set<String> titles = Sets.newHashSet("001", "002", "003");

    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";

    // 工会
    public static final String GONG_HUI = "gonghui";
    // 职工
    public static final String ZHI_GONG = "zhigong";
    // 养老
    public static final String YANG_LAO = "yanglao";
    // 医疗
    public static final String YI_LIAO = "yiliao";
    // 党费
    public static final String DANG_FEI = "dangfei";

    /**
     * Cell cache for one run of calc, keyed by getKey(row, column). It is cleared at the start of
     * calc so that values from an earlier period cannot feed limitamount, taxamount or nstzje.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    /**
     * Assist parameter code that getRate reads for each column; yanglao and yiliao share one code
     * and therefore get the same rate.
     */
    private Map<String, String> maps = new HashMap<String, String>() {
        {
            put(GONG_HUI, "GHJF");
            put(ZHI_GONG, "ZGFLF");
            put(YANG_LAO, "BCYLYL");
            put(YI_LIAO, "BCYLYL");
            put(DANG_FEI, "DGZJF");
        }
    };

    /**
     * Item number per column. It is passed as itemnumber to getCellAmount for the zzje and sjje
     * rows and to the detail dialog, so a cell's figure and its drill-down use the same item.
     */
    private Map<String, String> projects = new HashMap<String, String>() {
        {
            put(GONG_HUI, "3010104");
            put(ZHI_GONG, "3010105");
            put(YANG_LAO, "3010108");
            put(YI_LIAO, "3010109");
            put(DANG_FEI, "30108");
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for hyperlink clicks on the entryentity grid so that hyperLinkClick receives
        // them.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // Recalculation is optional, but initData always runs, so the grid shows whatever is
        // stored for the period even when canReCalc declines.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * 初始化页面数据
     */
    private void initData() {
        // Org and period come from the form's custom parameters as strings, and the filters match
        // those used by clearCurrentPeriod, so exactly the records calc saved are selected.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));

        String selectFields = ITEM_TYPE + "," + "zzje" + "," + "sjje" + "," + "salary" + "," + "rate" + "," + "limitamount" + "," + "taxamount" + "," + "nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query(
                "tccit_deduct_summary", selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO);
        // With no stored records the method returns before touching the grid, so the grid keeps
        // its rows as they were created.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        Map<String, BigDecimal> toMap = new HashMap<>();

        // Each record holds one column, named in its itemtype, so the keys come out as row&column,
        // for example zzje&gonghui, which matches the lookups in the loop below.
        for (DynamicObject object : query) {
            toMap.put(getKey("zzje", object.getString(ITEM_TYPE)), object.getBigDecimal("zzje"));
            toMap.put(getKey("sjje", object.getString(ITEM_TYPE)), object.getBigDecimal("sjje"));
            toMap.put(getKey("salary", object.getString(ITEM_TYPE)), object.getBigDecimal("salary"));
            toMap.put(getKey("rate", object.getString(ITEM_TYPE)), object.getBigDecimal("rate").setScale(0));
            toMap.put(getKey("limitamount", object.getString(ITEM_TYPE)), object.getBigDecimal("limitamount"));
            toMap.put(getKey("taxamount", object.getString(ITEM_TYPE)), object.getBigDecimal("taxamount"));
            toMap.put(getKey("nstzje", object.getString(ITEM_TYPE)), object.getBigDecimal("nstzje"));
        }
        IDataModel model = this.getModel();
        // Existing rows are dropped and exactly one row per itemTypes entry is created, so
        // rowIndex lines up with the list position.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", itemTypes.size());

        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (String itemType : itemTypes) {
            DynamicObject data = entryentity.get(rowIndex);
            // itemno runs from 1 to 10. Title rows find no key in toMap, so getFormatData turns
            // their null into an empty cell.
            dot.getProperty(ITEM_NO).setValueFast(data, rowIndex + 1);
            dot.getProperty(ITEM_TYPE).setValueFast(data, itemType);
            dot.getProperty(GONG_HUI).setValueFast(data, getFormatData(itemType, toMap.get(getKey(itemType, GONG_HUI))));
            dot.getProperty(ZHI_GONG).setValueFast(data, getFormatData(itemType, toMap.get(getKey(itemType, ZHI_GONG))));
            dot.getProperty(YANG_LAO).setValueFast(data, getFormatData(itemType, toMap.get(getKey(itemType, YANG_LAO))));
            dot.getProperty(YI_LIAO).setValueFast(data, getFormatData(itemType, toMap.get(getKey(itemType, YI_LIAO))));
            dot.getProperty(DANG_FEI).setValueFast(data, getFormatData(itemType, toMap.get(getKey(itemType, DANG_FEI))));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Turns a stored number into cell text, and null gives an empty string. The rate row goes
     * through formatRate with no decimals, so 2 gives formatRate("2"). Other rows are rounded
     * half-up to two decimals and passed to formatMicrometer, so 1234.565 becomes
     * formatMicrometer("1234.57"). Only zzje and sjje come back without the <nolink> prefix; these
     * are the two rows hyperLinkClick handles.
     */
    private String getFormatData(String columnType, BigDecimal data) {
        if (data == null) return "";
        StringBuilder link = new StringBuilder("<nolink>");
        if ("rate".equals(columnType)) {
            return link.append(DataFormat.formatRate(data.setScale(0).toString())).toString();
        }
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if (columnType.equals("zzje") || columnType.equals("sjje")) {
            return DataFormat.formatMicrometer(text);
        }
        return link.append(DataFormat.formatMicrometer(text)).toString();
    }

    /**
     * 计算保存
     */
    private void calc(Map<String, Object> customParams) {
        // dataMap is emptied first so that limitamount and the later rows see only this run's
        // values.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Old records are deleted before the policy check, so a policy with deduct10 off leaves
        // the period with no records rather than stale ones.
        clearCurrentPeriod(orgid, skssqq, skssqz);

        Object policy = customParams.get("policy");
        // Only a policy object that is present with deduct10 false stops the run; a missing policy
        // still calculates.
        if (policy != null && !((DynamicObject) policy).getBoolean("deduct10")) {
            return;
        }
        Map<String, BigDecimal> result = new HashMap<>(16);
        // All ten rows are computed in itemTypes order for each of the five columns; see itemTypes
        // for why the order matters.
        for (String itemType : itemTypes) {
            result.put(getKey(itemType, GONG_HUI), calcAmount(itemType, GONG_HUI, customParams));
            result.put(getKey(itemType, ZHI_GONG), calcAmount(itemType, ZHI_GONG, customParams));
            result.put(getKey(itemType, YANG_LAO), calcAmount(itemType, YANG_LAO, customParams));
            result.put(getKey(itemType, YI_LIAO), calcAmount(itemType, YI_LIAO, customParams));
            result.put(getKey(itemType, DANG_FEI), calcAmount(itemType, DANG_FEI, customParams));
        }
        saveCurrentPeriod(result, orgid, skssqq, skssqz);
    }

    /**
     * 保存当前期间的数据
     *
     * @param result 保存的数据
     * @param orgid  组织
     * @param skssqq 申报期起
     * @param skssqz 申报期止
     */
    private void saveCurrentPeriod(Map<String, BigDecimal> result, Long orgid, Date skssqq, Date skssqz) {
        // Stores one record per column, with itemtype set to the column name and itemno running
        // from 1 to 5. Title rows have no field of their own and are not stored.
        DynamicObjectCollection sum = new DynamicObjectCollection();
        ArrayList<String> columns = Lists.newArrayList(GONG_HUI, ZHI_GONG, YANG_LAO, YI_LIAO, DANG_FEI);
        int itemNo = 0;
        for (String column : columns) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_deduct_summary");
            dynamicObject.set("zzje", result.get(getKey("zzje", column)));
            dynamicObject.set("sjje", result.get(getKey("sjje", column)));
            dynamicObject.set("salary", result.get(getKey("salary", column)));
            // rate is saved exactly as getRate returned it, not in the scale-0 form that dataMap
            // keeps.
            dynamicObject.set("rate", result.get(getKey("rate", column)));
            dynamicObject.set("limitamount", result.get(getKey("limitamount", column)));
            dynamicObject.set("taxamount", result.get(getKey("taxamount", column)));
            dynamicObject.set("nstzje", result.get(getKey("nstzje", column)));

            dynamicObject.set(ITEM_TYPE, column);

            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            itemNo = itemNo + 1;
            dynamicObject.set(ITEM_NO, itemNo);
            sum.add(dynamicObject);
        }
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * 清除当前期间数据
     *
     * @param orgid  组织
     * @param skssqq 申报期起
     * @param skssqz 申报期止
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        // Only records whose itemtype is one of the five column names are removed, and only where
        // the period start and end dates match exactly.
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", Lists.newArrayList(GONG_HUI, ZHI_GONG, YANG_LAO, YI_LIAO, DANG_FEI));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete("tccit_deduct_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }


    /**
     * 计算每行每列的的值
     *
     * @param entrytype    取数行类型
     * @param columnType   取数哪列
     * @param customParams 申报信息参数
     * @return 金额
     */
    private BigDecimal calcAmount(String entrytype, String columnType,
                                  Map<String, Object> customParams) {
        // Title rows yield zero and are not put into dataMap.
        if (titles.contains(entrytype)) {
            return BigDecimal.ZERO;
        }
        // zzje and sjje come from getCellAmount via getAmount, using the column's item number from
        // projects, and are cached for taxamount and nstzje.
        if ("zzje".equals(entrytype) || "sjje".equals(entrytype)) {
            BigDecimal amount = getAmount(customParams, columnType, entrytype);
            dataMap.put(getKey(entrytype, columnType), amount);
            return amount;
        }

        if ("salary".equals(entrytype)) {
            // The salary base is the same for every column. It is the sum of taxamount over
            // tccit_salary_summary records of type salarystock for the org and period; for
            // example, 120000 and 80000 give 200000.00. A null query result counts as zero.
            Long orgid = Long.parseLong((String) customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
            QFilter orgFilter = new QFilter("orgid", "=", orgid);
            QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                    .and(new QFilter("skssqz", "=", skssqz));
            QFilter itemTypeFilter = new QFilter("itemtype", "in", Lists.newArrayList("salarystock"));
            DynamicObjectCollection query = QueryServiceHelper.query("tccit_salary_summary",
                    "taxamount", new QFilter[]{orgFilter, dateFilter, itemTypeFilter});
            BigDecimal pay = query == null ? BigDecimal.ZERO : query.stream().map(s -> s.getBigDecimal("taxamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal salary = pay.setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(entrytype, columnType), salary);
            return salary;
        }
        if ("rate".equals(entrytype)) {
            BigDecimal rate = getRate(entrytype, columnType, customParams);
            // The cache keeps the rate at scale 0 for limitamount, while the value returned, and
            // later saved, is the one getRate produced.
            dataMap.put(getKey(entrytype, columnType), rate.setScale(0));
            return rate;
        }
        if ("limitamount".equals(entrytype)) {
            // limitamount is salary times the rate percent, rounded half-up to two places; for
            // example, 200000.00 × 2 / 100 = 4000.00. If either input is missing, control falls
            // through to the zero default at the end.
            BigDecimal amount = dataMap.get(getKey("salary", columnType));
            BigDecimal rate = dataMap.get(getKey("rate", columnType));
            if (amount != null && rate != null) {
                BigDecimal deduct = amount.multiply(rate).divide(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                dataMap.put(getKey(entrytype, columnType), deduct);
                return deduct;
            }
        }
        if ("taxamount".equals(entrytype)) {
            // taxamount is the smallest of zzje, sjje and limitamount, found by sorting the three
            // and taking the first; for example, 5000.00, 4500.00 and 4000.00 give 4000.00.
            BigDecimal row2 = dataMap.get(getKey("zzje", columnType));
            BigDecimal row3 = dataMap.get(getKey("sjje", columnType));
            BigDecimal row7 = dataMap.get(getKey("limitamount", columnType));
            List<BigDecimal> list = Lists.newArrayList(row2, row3, row7);
            BigDecimal decimal = list.stream().sorted().findFirst().orElse(BigDecimal.ZERO)
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(entrytype, columnType), decimal);
            return decimal;
        }
        if ("nstzje".equals(entrytype)) {
            // nstzje is zzje minus taxamount, for example 5000.00 − 4000.00 = 1000.00. Both values
            // must already be in dataMap, which the itemTypes order ensures.
            BigDecimal row2 = dataMap.get(getKey("zzje", columnType));
            BigDecimal row3 = dataMap.get(getKey("taxamount", columnType));
            BigDecimal tiaoz = row2.subtract(row3).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(entrytype, columnType), tiaoz);
            return tiaoz;
        }
        // Any other row type, including a limitamount row whose inputs are missing, is cached and
        // returned as zero.
        dataMap.put(getKey(entrytype, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype) {
        // The detail entity tccit_deduct_tz_detail is the same one that hyperLinkClick and
        // createParams pass as entryname.
        String itemnumber = projects.get(columnType);
        return getCellAmount(customParams, columnType, entrytype, null, itemnumber, null, "tccit_deduct_tz_detail");
    }

    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    private BigDecimal getRate(String entrytype,
                               String columnType, Map<String, Object> customParams) {
        String orgId = String.valueOf(customParams.get("orgid"));
        String skssqq = String.valueOf(customParams.get("skssqq"));
        String skssqz = String.valueOf(customParams.get("skssqz"));

        // The first value found for the column's code is used as the rate percent; if none is
        // found, the rate is zero.
        List<String> deductionRateList = AssistService.queryAssistParams(maps.get(columnType), orgId, skssqq, skssqz);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO
                : new BigDecimal(deductionRateList.get(0));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // Only the top three grid rows are handled; index 1 maps to zzje and the other rows to
        // sjje.
        if (rowIndex > 2) {
            return;
        }
        String entrytype = rowIndex == 1 ? "zzje" : "sjje";
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The form's own custom parameter map is extended and handed to the dialog, so these keys
        // stay on it after the call.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", projects.get(evt.getFieldName()));
        customParams.put("entryname", "tccit_deduct_tz_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * 打开子窗口
     *
     * @param customParams 参数
     * @param formId       formId
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        // Opens formId as a modal form in add-new status, carrying the given parameters.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves without refreshing the grid, because initData is not called here.
        this.calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the stored records for the engine's org and period, using the same filters that
        // calc uses before saving.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        this.clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // The same five column fields are returned whatever entryName is given.
        return Sets.newHashSet("gonghui", "zhigong", "yanglao", "yiliao", "dangfei");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Unlike hyperLinkClick, the row type comes from the row's itemtype, so any row can be
        // described.
        String entrytype = row.getString(ITEM_TYPE);
        customParams.put("entryname", "tccit_deduct_tz_detail");
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("itemnumber", projects.get(column));
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>() {
            {
                // Keys are simple class names; this node lists SalaryTZFormPlugin as its only
                // dependency.
                this.put(DeductTZFormPlugin.class.getSimpleName(), Collections.singletonList(SalaryTZFormPlugin.class.getSimpleName()));
            }
        };
    }
}
