/*
 * Calculates, stores and shows a tax adjustment detail made of gross-margin rows per rule and nine
 * adjustment summary rows for one organization and tax period. calc deletes the period's stored
 * records, builds a gross-margin row for each filtered rule under each of two income types, and
 * saves them. It then derives the summary amounts from column totals and detail lookups and saves
 * those too. initData reads both stored summaries back into three entry grids, and
 * afterCreateNewData runs calc first when canReCalc allows it. Linked cells open a modal
 * drill-down dialog whose parameters come from getStringObjectMap, both for grid clicks and for
 * the engine's createParams.
 */
package kd.taxc.tccit.formplugin.year.dg.sdtz;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * 纳税调整明细表 B105093
 */
public class B105093_DGFormPlugin extends AbstractEngine implements Observer, HyperLinkClickListener {

    /**
     * 毛利额汇总
     */
    public static final String SUMMARY_MLE_ENTRY_NAME = "tccit_dg_b105093mle_sum";
    /**
     * 调整金额汇总
     */
    public static final String SUMMARY_NSTZ_ENTRY_NAME = "tccit_dg_b105093nstz_sum";
    /**
     * 明细
     */
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_b105093_det";

    /**
     * Form id of the modal drill-down dialog opened by showForm.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    public static final String  ITEM_NO = "itemno";
    public static final String  ITEM_TYPE = "itemtype";
    public static final String  ITEM_NAME = "itemname";
    public static final String  RULE_ID = "ruleid";
    public static final String  SRJE = "srje";
    public static final String  MLL = "mll";
    public static final String  YJMLE = "yjmle";

    /**
     * Item number used in calc to keep only matching rules, and passed as itemnumber when drilling
     * into mll or mll1.
     */
    public static final String  ITEM_NUMBER_XSWWGCPSR = "8010501";
    /**
     * Item number for the 001_03 and 002_03 amounts, both in calc and when drilling into the
     * amount column.
     */
    public static final String  ITEM_NUMBER_SJFSDSJ = "8010502";
    /**
     * The two income types calc iterates, in this order. Rows of the first type get the lower
     * itemno values and are summed into the 001 amounts; rows of the second type feed the 002
     * amounts.
     */
    private final List<String> entrytypes = Lists.newArrayList(DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(), DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype());
    /**
     * The nine adjustment rows saved in this order. Each has a matching "amount_" key in calc's
     * amountMap, so no row gets a missing amount.
     */
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_02", "001_03", "002", "002_01", "002_02", "002_03", "003");

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid mleentity = (EntryGrid) this.getControl("mleentity");
        EntryGrid mleentity1 = (EntryGrid) this.getControl("mleentity1");
        // Only one of mll and yjmle stays linkable per row. When fetchok is true, yjmle came from
        // detail data, so mll loses its link. Otherwise yjmle is srje times mll, and mll is the
        // cell left to drill into.
        mleentity.addPackageDataListener((event) -> {
            DynamicObject rowData = event.getRowData();
            if (rowData.getBoolean("fetchok")) {
                event.getNoLinkKey().add("mll");
            } else {
                event.getNoLinkKey().add("yjmle");
            }

        });
        // Same rule for the second grid, using the "1"-suffixed field names written by
        // initMleData.
        mleentity1.addPackageDataListener((event) -> {
            DynamicObject rowData = event.getRowData();
            if (rowData.getBoolean("fetchok1")) {
                event.getNoLinkKey().add("mll1");
            } else {
                event.getNoLinkKey().add("yjmle1");
            }

        });
    }

    /**
     * Sends link clicks from all three grids to hyperLinkClick.
     */
    public void registerListener(EventObject e) {
        EntryGrid mleentity = (EntryGrid) this.getControl("mleentity");
        mleentity.addHyperClickListener(this);
        EntryGrid mleentity1 = (EntryGrid) this.getControl("mleentity1");
        mleentity1.addHyperClickListener(this);
        EntryGrid nstzentity = (EntryGrid) this.getControl("nstzentity");
        nstzentity.addHyperClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Recalculating before initData lets the grids show the records calc has just saved. When
        // canReCalc is false, the grids show whatever is already stored for the period.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * 初始化数据
     */
    public void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // orgid, skssqq and skssqz must be present as strings; Long.parseLong throws on a null or
        // non-numeric orgid.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        //计算区间
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // Matches the period start and end exactly, with the same filters clearCurrentPeriod and
        // calc use, so only this period's records are read.
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // 纳税调整表体
        initNstzData(orgFilter, dateFilter);
        // 毛利额计算表
        initMleData(orgFilter, dateFilter);
    }

    private void initNstzData(QFilter orgFilter, QFilter dateFilter) {
        // Rows are ordered by itemtype. When nothing is stored, the method returns before touching
        // the grid, so the existing rows stay as they are.
        DynamicObjectCollection query = QueryServiceHelper.query(SUMMARY_NSTZ_ENTRY_NAME, "itemno,itemtype,amount", new QFilter[]{orgFilter, dateFilter},"itemtype");
        if (query == null || query.size() == 0) {
            return;
        }
        // Rows are cleared, recreated and filled between beginInit and endInit, then the grid is
        // refreshed with updateView.
        getModel().beginInit();
        getModel().deleteEntryData("nstzentity");
        getModel().batchCreateNewEntryRow("nstzentity", query.size());
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            // The stored itemtype becomes the row's itemnumber. formatData and the amount
            // drill-down both decide by this value.
            String itemnumber = dynamicObject.getString("itemtype");
            // itemtype
            getModel().setValue("itemnumber", itemnumber, rowIndex);
            // amount
            getModel().setValue("amount", formatData(dynamicObject, "amount", itemnumber), rowIndex);
            rowIndex++;
        }
        getModel().endInit();
        getView().updateView("nstzentity");
    }

    private void initMleData(QFilter orgFilter, QFilter dateFilter) {
        DynamicObjectCollection query = QueryServiceHelper.query(SUMMARY_MLE_ENTRY_NAME, "itemno,itemtype,itemname,ruleid,srje,mll,yjmle,fetchok", new QFilter[]{orgFilter, dateFilter});
        if (query == null || query.size() == 0) {
            return;
        }
        // Grouping by itemtype sends each income type to its own grid.
        Map<String, List<DynamicObject>> map = query.stream()
                .collect(Collectors.groupingBy(o -> o.getString("itemtype")));

        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            String itemnumber = entry.getKey();
            String suffix = "";
            // Only the second income type goes to the "1"-suffixed grid and fields. Any other
            // itemtype, the first income type included, goes to mleentity.
            if (DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype().equals(itemnumber)) {
                suffix = "1";
            }
            List<DynamicObject> list = entry.getValue();
            IDataModel model = getModel();
            model.beginInit();
            model.deleteEntryData("mleentity" + suffix);
            model.batchCreateNewEntryRow("mleentity" + suffix, list.size());
            int rowIndex = 0;
            // Copies each stored field into the field with the same name plus the suffix. Row
            // order follows the query order within the group.
            for (int i = 0; i < list.size(); i++) {
                DynamicObject dynamicObject = list.get(i);
                model.setValue("number" + suffix, dynamicObject.getString("itemtype"), rowIndex);
                model.setValue("itemname"+suffix, dynamicObject.getString("itemname"), rowIndex);
                String ruleid = dynamicObject.getString("ruleid");
                model.setValue("ruleid"+suffix, ruleid, rowIndex);
                model.setValue("srje"+suffix, dynamicObject.get("srje"), rowIndex);
                model.setValue("mll"+suffix, dynamicObject.get("mll"), rowIndex);
                model.setValue("yjmle"+suffix, dynamicObject.get("yjmle"), rowIndex);
                model.setValue("fetchok"+suffix, dynamicObject.get("fetchok"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            getView().updateView("mleentity" + suffix);
        }
    }

    public void calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        //计算区间
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String adjustRate = (String) customParams.get("adjustRate");
        // Old records are deleted before the policy check. When income4 is unchecked, the period
        // is left with no stored records, and initData then leaves the grids untouched.
        clearCurrentPeriod(orgid, skssqq, skssqz);
        // 方案未勾选第4项（income4）时不计算
        Object policy = customParams.get("policy");
        // A missing policy does not stop the calculation; only a policy with income4 false does.
        if (policy != null && !((DynamicObject) policy).getBoolean("income4")) {
            return;
        }
        // 毛利额计算汇总
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // orglist holds organization ids as strings. They are parsed to Long before loading the
        // shared and organization rules of type TSSX.
        List<String> orglist = (List<String>) customParams.get("orglist");
        //只取项目编码为8010501的规则
        List<DynamicObject> rules = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.TSSX);
        // Rules with no item, or an item number other than 8010501, are dropped. With no rules
        // left, no gross-margin rows are built and the 001_01, 001_02, 002_01 and 002_02 totals
        // are zero.
        rules = rules.stream().filter(s -> s.getDynamicObject("item") != null && ITEM_NUMBER_XSWWGCPSR.equals(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        // itemno keeps counting across both income types. With two rules, the first type's rows
        // get 1 and 2 and the second type's rows get 3 and 4.
        int index = 1;
        for (String entrytype : entrytypes) {
            for (DynamicObject rule : rules) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_MLE_ENTRY_NAME);
                dynamicObject.set(ITEM_NO, index++);
                dynamicObject.set(ITEM_TYPE, entrytype);
                dynamicObject.set(ITEM_NAME, rule.getString("name"));
                dynamicObject.set(RULE_ID, rule.getString("id"));
                //srje
                BigDecimal srje = calcAmount(rule.getString("id"), null, entrytype, customParams, RULE_DETAIL_ENTRY_NAME);
                dynamicObject.set(SRJE, srje);
                //mll
                BigDecimal mll = calcAmount(rule.getString("id"), null, entrytype + "_mll", customParams, RULE_DETAIL_ENTRY_NAME);
                dynamicObject.set(MLL, mll);

                // Detail-only lookup of the expected gross margin. It decides only whether detail
                // data exists; the amount stored in yjmle comes from calcAmount below.
                BigDecimal onylAmount = getCellAmountOnlyDetail(customParams, YJMLE, entrytype.equals("xswsgcpsr") ? "xswwgcpyjmle" : "zhdxswwgcpyjmle", null, null, rule.getLong("id"), RULE_DETAIL_ENTRY_NAME);

                BigDecimal yjmle = calcAmount(rule.getString("id"), null, entrytype.equals("xswsgcpsr") ? "xswwgcpyjmle" : "zhdxswwgcpyjmle", customParams, RULE_DETAIL_ENTRY_NAME);
                // A detail amount of exactly zero counts as not fetched.
                boolean fetchok = onylAmount.compareTo(BigDecimal.ZERO) != 0;
                //yjmle：明细有取数时取明细金额，否则按收入金额乘毛利率
                dynamicObject.set(YJMLE, fetchok ? yjmle : BigDecimalUtil.multiplyObject(srje, mll, 2));
                dynamicObject.set("fetchok", fetchok);
                dynamicObject.set("orgid", orgid);
                dynamicObject.set("skssqq", skssqq);
                dynamicObject.set("skssqz", skssqz);
                sum.add(dynamicObject);
            }
        }
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        Map<String, BigDecimal> amountMap = new HashMap<>();
        // The column totals are taken from the in-memory rows just built, not read back from
        // storage.
        BigDecimal amount_001_01 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(), SRJE);
        amountMap.put("amount_001_01", amount_001_01);
        BigDecimal amount_001_02 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(), YJMLE);
        amountMap.put("amount_001_02", amount_001_02);
        BigDecimal amount_001_03 = calcAmount(null, ITEM_NUMBER_SJFSDSJ, DynamicYearRuleEnum.SJFSDYYSJJFJTDZZS.getProjecttype(), customParams, RULE_DETAIL_ENTRY_NAME);
        amountMap.put("amount_001_03", amount_001_03);
        BigDecimal amount_002_01 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype(), SRJE);
        amountMap.put("amount_002_01", amount_002_01);
        BigDecimal amount_002_02 = getTotalAmount(sum, DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype(), YJMLE);
        amountMap.put("amount_002_02", amount_002_02);
        BigDecimal amount_002_03 = calcAmount(null, ITEM_NUMBER_SJFSDSJ, DynamicYearRuleEnum.ZHSJFSDYYSJJFJTDZZS.getProjecttype(), customParams, RULE_DETAIL_ENTRY_NAME);
        amountMap.put("amount_002_03", amount_002_03);

        // Example: 001_02 1500 minus 001_03 200 gives 001 = 1300. 002_02 800 minus 002_03 100
        // gives 002 = 700. 003 = 1300 − 700 = 600.
        BigDecimal amount_001 = BigDecimalUtil.subtractObject(amount_001_02, amount_001_03);
        amountMap.put("amount_001", amount_001);
        BigDecimal amount_002 = BigDecimalUtil.subtractObject(amount_002_02, amount_002_03);
        amountMap.put("amount_002", amount_002);
        BigDecimal amount_003 = BigDecimalUtil.subtractObject(amount_001, amount_002);
        amountMap.put("amount_003", amount_003);

        // 纳税调整汇总
        int index1 = 1;
        List<DynamicObject> list = new ArrayList<>(32);
        // Builds one adjustment record per entry of itemTypes, with itemno 1 to 9, and saves them
        // all in one call.
        for (String itemType : itemTypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_NSTZ_ENTRY_NAME);
            dynamicObject.set(ITEM_NO, index1++);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set("amount", amountMap.get("amount_" + itemType));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            list.add(dynamicObject);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * 列合计
     */
    private BigDecimal getTotalAmount(DynamicObjectCollection sum, String entrytype, String amountField) {
        // Groups the rows on every call and adds up the given field for one income type. An income
        // type with no rows gives zero.
        Map<String, List<DynamicObject>> map = sum.stream().collect(Collectors.groupingBy(e -> e.getString("itemtype")));
        List<DynamicObject> objects = map.get(entrytype);
        BigDecimal total = BigDecimal.ZERO;
        if (objects == null || objects.isEmpty()) {
            return total;
        }
        for (DynamicObject object : objects) {
            total = BigDecimalUtil.addObject(total, object.getBigDecimal(amountField));
        }
        return total;
    }


    /**
     * 获取金额
     */
    private BigDecimal calcAmount(String ruleid, String itemnumber, String entrytype, Map<String, Object> customParams, String ruleDetailEntryName) {
        // Passes its arguments to getAmount, where the parameter order changes so customParams
        // comes third.
        BigDecimal amount = getAmount(ruleid, itemnumber, customParams, entrytype, ruleDetailEntryName);
        return amount;
    }

    /**
     * 获取金额
     */
    private BigDecimal getAmount(String ruleid, String itemnumber, Map<String, Object> customParams, String entrytype, String ruleDetailEntryName) {

        // A non-null ruleid must be numeric, because Long.valueOf throws otherwise. A null ruleid
        // is passed through as null, which is how the 001_03 and 002_03 lookups select by item
        // number instead.
        return getCellAmount(customParams,
                null,
                entrytype,
                null,
                itemnumber,
                ruleid != null ? Long.valueOf(ruleid) : null, ruleDetailEntryName);
    }

    /**
     * 金额格式化，001_03、002_03 以外的行不可钻取
     */
    private String formatData(DynamicObject dynamicObject, String columnType, String itemnumber) {
        // Rounds to 2 decimals with HALF_UP, so 1234.565 becomes 1234.57, then formats it with
        // DataFormat.formatMicrometer. Only 001_03 and 002_03 are returned without the "<nolink>"
        // prefix, so only those two amount cells can be clicked.
        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, RoundingMode.HALF_UP);
        if ("001_03".equals(itemnumber) || "002_03".equals(itemnumber)) {
            return DataFormat.formatMicrometer(amount.toString());
        }
        return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
    }

    /**
     * 表体超链接 钻取明细
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Builds drill-down parameters for the clicked cell, adds the column and the detail entity
        // name, and opens the dialog.
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        // 相关参数
        Map<String, Object> customParams = getStringObjectMap(fieldName, rowIndex);

        customParams.put("columnType", fieldName);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        // 打开钻取明细
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * 获取相关参数
     *
     * @param fieldName 字段名
     * @param rowIndex  行索引
     * @return 钻取参数
     */
    private Map<String, Object> getStringObjectMap(String fieldName, int rowIndex) {
        // Adds keys to the map returned by the view's form show parameter, chosen by the clicked
        // field name. A field name that matches no branch returns the map without additions.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // For income and expected-margin cells, both itemnumber and ruleid are set to the row's
        // ruleid. Fields without the suffix read ruleid, and "1"-suffixed fields read ruleid1.
        if ("srje".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPSR.getProjecttype());
            customParams.put("itemnumber", getModel().getValue("ruleid", rowIndex));
            customParams.put("ruleid", getModel().getValue("ruleid", rowIndex));
        } else if ("srje1".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype());
            customParams.put("itemnumber", getModel().getValue("ruleid1", rowIndex));
            customParams.put("ruleid", getModel().getValue("ruleid1", rowIndex));
        } else if ("yjmle".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWWGCPYJMLE.getProjecttype());
            customParams.put("itemnumber", getModel().getValue("ruleid", rowIndex));
            customParams.put("ruleid", getModel().getValue("ruleid", rowIndex));
        } else if ("yjmle1".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.ZHDXSWWGCPYJMLE.getProjecttype());
            customParams.put("itemnumber", getModel().getValue("ruleid1", rowIndex));
            customParams.put("ruleid", getModel().getValue("ruleid1", rowIndex));
        } else if ("amount".equals(fieldName)) {
            // The entrytype is chosen only for rows 001_03 and 002_03, which are the only linkable
            // amount rows. itemnumber is always 8010502.
            Object itemnumber = getModel().getValue("itemnumber", rowIndex);
            if ("001_03".equals(itemnumber)) {
                customParams.put("entrytype", DynamicYearRuleEnum.SJFSDYYSJJFJTDZZS.getProjecttype());
            } else if ("002_03".equals(itemnumber)) {
                customParams.put("entrytype", DynamicYearRuleEnum.ZHSJFSDYYSJJFJTDZZS.getProjecttype());
            }
            customParams.put("itemnumber", ITEM_NUMBER_SJFSDSJ);
        } else if ("mll".equals(fieldName)) {
            // Margin-rate cells use the income type plus "_mll", matching the lookup calc used to
            // compute mll.
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPSR.getProjecttype() + "_mll");
            customParams.put("itemnumber", ITEM_NUMBER_XSWWGCPSR);
            customParams.put("ruleid", getModel().getValue("ruleid", rowIndex));
        } else if ("mll1".equals(fieldName)) {
            customParams.put("entrytype", DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR.getProjecttype() + "_mll");
            customParams.put("itemnumber", ITEM_NUMBER_XSWWGCPSR);
            customParams.put("ruleid", getModel().getValue("ruleid1", rowIndex));
        }
        return customParams;
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        // Opens the dialog as a modal in add-new status, carrying the drill-down parameters.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Entry point for the calculation engine; it runs the same calculation as opening the
        // form.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Reads the organization and period from the engine model and deletes that period's stored
        // records.
        Long orgid = Long.parseLong(model.getOrgId());
        //计算区间
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    protected void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        // Deletes both summary entities for the exact organization, period start and period end,
        // so a new calculation never adds to earlier records.
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        //清空旧数据
        DeleteServiceHelper.delete(SUMMARY_NSTZ_ENTRY_NAME, new QFilter[]{orgFilter, dateFilter});
        DeleteServiceHelper.delete(SUMMARY_MLE_ENTRY_NAME, new QFilter[]{orgFilter, dateFilter});
    }

    @Override
    public String getEntryName() {
        // Names of the three entry grids, as one comma-separated string.
        return "nstzentity,mleentity,mleentity1";
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // nstzentity links only amount and mleentity links the unsuffixed income columns. Any
        // other entry name, mleentity1 among them, gets the "1"-suffixed columns.
        return "nstzentity".equals(entryName) ? Sets.newHashSet("amount") : "mleentity".equals(entryName) ? Sets.newHashSet(SRJE, MLL, YJMLE) : Sets.newHashSet("srje1", "mll1", "yjmle1");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // seq counts from 1, so seq − 1 is the model row index that getStringObjectMap reads
        // ruleid values from. The parameters are the same as a grid click would build.
        Map<String, Object> customParams = getStringObjectMap(column, row.getInt("seq") - 1);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("columnType", column);
        return customParams;
    }

}
