/*
 * Builds a worksheet of nineteen rows for one organization and tax period, saves it to
 * tccit_advert_script, and shows it in the entryentity grid. calc clears dataMap, deletes the
 * period's existing rows and then computes each row in itemTypes order through calcAmount. Later
 * rows read results that earlier rows left in dataMap. Amounts come from detail records,
 * adjustment records, a worksheet sum table, a deemed-sales summary, an assist parameter and the
 * previous year's annual return. initData reloads the saved rows as formatted text, and a click on
 * a linked cell opens a modal detail dialog through the shared custom-params map. Through
 * Observer, the engine can trigger recalculation and deletion, and it learns which nodes this one
 * depends on.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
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
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.AdvertScriptRowIndexEnum;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

public class AdvertScriptTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * The order is fixed. A row's index i becomes item number i + 1, calc treats index 2 as 001_02
     * and index 6 as 002_01, and calcAmount reads dataMap keys that earlier entries store.
     */
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_02", "001_03", "001_04",
            "002", "002_01", "002_02", "002_03", "003", "003_01", "003_02", "003_03", "003_04",
            "004", "004_01", "004_02", "005", "005_01");

    /**
     * Header rows carry no amount. calcAmount returns an empty string for them and initData leaves
     * their money cell blank.
     */
    private final Set<String> titleRows = Sets.newHashSet("001", "002", "003", "004", "005");
    /**
     * 项次
     */
    public final static String ITEM_NO = "itemno";
    /**
     * 类型行
     */
    public final static String ITEM_TYPE = "itemtype";
    /**
     * 发生额列
     */
    public final static String MONEY = "money";
    /**
     * id
     */
    private final static String ID="id";
    /**
     * Holds intermediate row results during one calc run. Keys follow the row numbers in
     * calcAmount's comments (3 is 001_02, 5 is 001_04, 9 is 002_03), and key 0 holds the 002_01
     * amount before adjustment. If itemTypes were reordered, a read would find null and the
     * arithmetic would fail.
     */
    private Map<Integer, BigDecimal> dataMap = new HashMap<>();
    /**
     * Maps the only linkable column to the item number that detail filters and dialog params match
     * on. Any other column maps to null.
     */
    private Map<String, String> projects = new HashMap<String, String>() {{
        put(MONEY, "30103");
    }};


    /**
     * 表单插件注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without this listener, clicks on linked grid cells never reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid must arrive as a numeric string; otherwise the cast or parseLong throws before any
        // query runs.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // 项目条件
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        // 主体条件
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // 时间条件
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = String.join(",", ITEM_NO, ITEM_TYPE, MONEY);
        // Results are sorted by item number, so row i of the result matches row i of the grid
        // built below.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_advert_script", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // When nothing is saved for the period, the grid is left as it was. This happens, for
        // example, after calc returns early because deduct2 is unchecked.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = getModel();
        // The entries are cleared and then exactly query.size() rows are created, so the
        // index-based copy below lines up one to one.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            String itemType = dynamicObject.getString(ITEM_TYPE);
            DynamicObject dataEntity = entryentity.get(i);
            dot.getProperty(ITEM_NO).setValueFast(dataEntity, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_TYPE).setValueFast(dataEntity, dynamicObject.getString(ITEM_TYPE));
            // Header rows show blank. Other amounts are rounded half-up to two decimals before
            // formatting, so 1234.565 becomes "1234.57" and then goes to getFormatData.
            dot.getProperty(MONEY).setValueFast(dataEntity, titleRows.contains(dynamicObject.getString(ITEM_TYPE))?
                    "" : getFormatData(itemType, dynamicObject.getBigDecimal(MONEY).setScale(2,BigDecimal.ROUND_HALF_UP).toString()));
        }
        // Values were written directly into the entry objects, so the grid must be refreshed for
        // them to appear.
        getView().updateView("entryentity");
    }

    /**
     * 格式化单元格显示，可联查的行之外加 &lt;nolink&gt; 前缀
     *
     * @param columnType
     * @param data
     * @return
     */
    private String getFormatData(String columnType, String data) {
        // The six row types returned without the prefix are the ones whose amounts come from
        // detail or adjustment records, so only those cells stay clickable. 002_02 is formatted as
        // a rate even when blank, and other blank data comes back unchanged.
        StringBuilder link = new StringBuilder("<nolink>");
        //百分比
        if ("002_02".equals(columnType)) {
            return link.append(DataFormat.formatRate(data)).toString();
        } else if (StringUtil.isNotBlank(data)) {
            if ("001_01".equals(columnType) || "001_02".equals(columnType) || "001_03".equals(columnType)
                    || "002_01".equals(columnType) || "004_01".equals(columnType) || "004_02".equals(columnType)) {
                return DataFormat.formatMicrometer(data);
            } else {
                return link.append(DataFormat.formatMicrometer(data)).toString();
            }
        }
        return data;
    }

    /**
     * 执行计算并且持久化
     *
     * @param customParams
     */
    private void calc(Map<String, Object> customParams) {
        // Cleared so that results from an earlier run on this plugin instance cannot feed into
        // this one.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // 项目条件
        QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
        // 主体条件
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // 时间条件
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        //清除原有计算，重新计算
        DeleteServiceHelper.delete("tccit_advert_script", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
        // The old rows are already deleted at this point. If the policy unchecks deduct2, the
        // period ends with no saved rows at all.
        Object policy = customParams.get("policy");
        // A missing policy does not stop the calculation; only a present policy whose deduct2 flag
        // is false does.
        if (null!=policy&&(!((DynamicObject) policy).getBoolean("deduct2"))){
            //政策未勾选 deduct2 时不生成数据
            return;
        }
        // All rows are gathered first so that one save call writes the whole worksheet.
        DynamicObjectCollection sum = new DynamicObjectCollection();
        for (int i = 0; i < itemTypes.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_advert_script");
            // Item numbers are 1-based, so they run from 1 for 001 to 19 for 005_01.
            dynamicObject.set(ITEM_NO, i + 1);
            dynamicObject.set(ITEM_TYPE, itemTypes.get(i));
            // 逐个计算发生额，并存入dataMap,必须有计算顺序
            dynamicObject.set(MONEY, calcAmount(itemTypes.get(i), MONEY, customParams));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            // Index 6 is 002_01. calcAmount has just stored that row's pre-adjustment amount under
            // key 0, and hyperLinkClick later reads it back as the dialog's original amount.
            if (i == 6) {
                //002_01 行保存调整前的原金额
                dynamicObject.set("originalmoney", dataMap.get(0));
            }
            // Index 2 is 001_02. When that row has no detail records, the sum of the row-1 detail
            // amounts is stored instead, and hyperLinkClick reads it through getOriginalmoney.
            // When detail exists, originalmoney stays unset.
            if (i == 2) {
                boolean exists = exists(customParams, MONEY, AdvertScriptRowIndexEnum.TWO.getEntry());
                if (!exists) {
                    //纳税调增没有录入明细时，原金额取行1的明细金额
                    BigDecimal amount = getDetailAmount(customParams, MONEY, AdvertScriptRowIndexEnum.ONE.getEntry());
                    dynamicObject.set("originalmoney", amount);
                }
            }
            sum.add(dynamicObject);
        }
        // Saves the rows built above in a single call, once per calculation.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * 监听新增打开事件 触发数据初始化
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs on the same params map before canReCalc and calc read it.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs whether or not a recalculation happened, so previously saved rows are still shown.
        initData();
    }

    /**
     * 计算发生额项目
     *
     * @param rowType
     * @param columnType
     * @param customParams
     * @return
     */
    private Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        if (titleRows.contains(rowType)) {
            return "";
        }
        // With the flag false, getAmount falls through to the plain cell fetch from
        // tccit_advert_detail.
        if ("001_01".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, AdvertScriptRowIndexEnum.ONE.getEntry(), false);
            dataMap.put(2, amount);
            return amount;
        }
        // 有明细时取明细，否则按单元格取数
        if ("001_02".equals(rowType)) {
            // Stored under key 3, which 001_04 subtracts from.
            BigDecimal amount;
            boolean exists = exists(customParams, columnType, AdvertScriptRowIndexEnum.TWO.getEntry());
            if (exists) {
                amount = getAmount(customParams, columnType, AdvertScriptRowIndexEnum.TWO.getEntry(), false);
            } else {
                amount = getAmount(customParams, columnType, AdvertScriptRowIndexEnum.TWO.getEntry());
            }
            dataMap.put(3, amount);
            return amount;
        }
        if ("001_03".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, AdvertScriptRowIndexEnum.THREE.getEntry(), false);
            dataMap.put(4, amount);
            return amount;
        }
        // Example: row 3 is 10000.00 and row 4 is 2000.00, so key 5 holds 8000.00.
        if ("001_04".equals(rowType)) {
            //第3行 - 第4行
            BigDecimal amount = dataMap.get(3).subtract(dataMap.get(4)).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(5, amount);
            return amount;
        }

        // Example: a worksheet sum of 500000, deemed-sales income of 20000 and adjustments of 5000
        // give an original amount of 520000.00 (key 0) and a result of 525000.00 (key 7).
        if ("002_01".equals(rowType)) {
            // 底稿汇总金额 + 视同销售收入 + 调整金额
            String orgId = String.valueOf(customParams.get("orgid"));
            String skssqq = String.valueOf(customParams.get("skssqq"));
            String skssqz = String.valueOf(customParams.get("skssqz"));
            QFilter orgIdFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
            QFilter skssqqFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
            QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
            QFilter itemtypeFilter = new QFilter("itemtype", "=", "001");
            DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("tccit_dg_a100000_1_sum", "amount",
                    new QFilter[]{orgIdFilter, skssqqFilter, skssqzFilter, itemtypeFilter});
            // No matching worksheet sum row counts as zero.
            BigDecimal dgyysr = dynamicObject1 != null ? dynamicObject1.getBigDecimal("amount") : BigDecimal.ZERO;
            QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
            // 时间条件
            QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)).and(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
            DynamicObjectCollection query = QueryServiceHelper.query("tccit_thinkofsell_summary", "sum(income) as income,sum(adjustamount) as adjustamount", new QFilter[]{orgFilter, dateFilter});
            // An aggregate query normally returns one row. A null sum on that row counts as zero.
            BigDecimal stxsIncome = query == null || query.size() == 0 || query.get(0).getBigDecimal("income") == null
                    ? BigDecimal.ZERO : query.get(0).getBigDecimal("income");
            // With the flag true, this sums the adjustamount of entry-six records in
            // tccit_adjust_detail.
            BigDecimal adjustamount = getAmount(customParams, columnType, AdvertScriptRowIndexEnum.SIX.getEntry(), true);
            BigDecimal originalamount = stxsIncome.add(dgyysr).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal xsyysr = adjustamount.add(originalamount).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(7, xsyysr);
            dataMap.put(0, originalamount);
            return xsyysr;
        }
        // The first configured value is read as a percentage. For example, "15" becomes 15.00. A
        // non-numeric value makes the BigDecimal constructor throw.
        if ("002_02".equals(rowType)) {
            // 从辅助项 GGXCF 中获取扣除比例，未配置时为0
            List<String> strings = AssistService.queryAssistParams("GGXCF",
                    String.valueOf(customParams.get("orgid")),
                    String.valueOf(customParams.get("skssqq")),
                    String.valueOf(customParams.get("skssqz")));
            BigDecimal amount = (CollectionUtils.isEmpty(strings) ? BigDecimal.valueOf(0.0) : new BigDecimal(strings.get(0))).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(8, amount);
            return amount;
        }

        // Example: 525000.00 × 15.00 / 100 = 78750.00, rounded half-up to two decimals during the
        // division.
        if ("002_03".equals(rowType)) {
            // 第7行 * 第8行 / 100
            BigDecimal amount = dataMap.get(7).multiply(dataMap.get(8)).divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(9, amount);
            return amount;
        }


        // Example: with row 5 at 80000.00 and row 9 at 78750.00 the result is 1250.00. When row 5
        // does not exceed row 9 the result is 0.00.
        if ("003_01".equals(rowType)) {
            // 第5行大于第9行时取差额，否则为0
            BigDecimal amount = (dataMap.get(5).compareTo(dataMap.get(9)) > 0 ? dataMap.get(5).subtract(dataMap.get(9)) : BigDecimal.valueOf(0.0)).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(11, amount);
            return amount;

        }

        // No previous-year return, or no matching row in it, yields 0.00.
        if ("003_02".equals(rowType)) {
            //上年度累计结转以后年度扣除额
            BigDecimal amount = getLjjzyhndkce(customParams).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(12, amount);
            return amount;
        }

        // Example: with row 5 at 70000, row 9 at 78750 and row 12 at 5000, the gap is 8750 and the
        // result is 5000.00. With row 12 at 12000 the result would be 8750.00.
        if ("003_03".equals(rowType)) {
            //第5行不大于第9行时，取第12行与（第9行 - 第5行）的较小值，否则为0
            BigDecimal amount = BigDecimal.valueOf(0.0);
            if (dataMap.get(5).compareTo(dataMap.get(9)) <= 0) {
                BigDecimal subtract = dataMap.get(9).subtract(dataMap.get(5));
                amount = (dataMap.get(12).compareTo(subtract) > 0 ? subtract : dataMap.get(12)).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            dataMap.put(13, amount);
            return amount;
        }

        // Example: 0.00 + 5000.00 − 5000.00 leaves 0.00 to carry forward.
        if ("003_04".equals(rowType)) {
            //第11行 + 第12行 - 第13行
            BigDecimal amount = dataMap.get(11).add(dataMap.get(12)).subtract(dataMap.get(13)).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(14, amount);
            return amount;
        }
        // Example: a detail amount of 90000 against row 5 at 80000 and row 9 at 78750 gives
        // 78750.00.
        if ("004_01".equals(rowType)) {
            //取明细金额、第5行、第9行中的较小值
            BigDecimal amount = getAmount(customParams, columnType, AdvertScriptRowIndexEnum.FIFTEEN.getEntry(), false);
            BigDecimal minAmount = amount.compareTo(dataMap.get(5)) > 0 ? dataMap.get(5) : amount;
            minAmount = minAmount.compareTo(dataMap.get(9)) > 0 ? dataMap.get(9) : minAmount;
            dataMap.put(16, minAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            return dataMap.get(16);

        }
        if ("004_02".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, AdvertScriptRowIndexEnum.SIXTEEN.getEntry(), false);
            dataMap.put(17, amount);
            return amount;
        }
        // The formula is chosen by the same row-5 versus row-9 test as 003_01 and 003_03. Example:
        // row 4 at 2000, row 5 at 80000, row 9 at 78750, row 16 at 78750 and row 17 at 0 give
        // 82000.00. If instead row 5 were 70000, row 16 70000 and row 13 5000, the second branch
        // would give 67000.00.
        if ("005_01".equals(rowType)) {
            BigDecimal amount;
            if (dataMap.get(5).compareTo(dataMap.get(9)) > 0) {
                //纳税调整数（第4行+第5行）-第9行+（第16行-第17行）
                amount = dataMap.get(4).add(dataMap.get(5)).subtract(dataMap.get(9)).add(dataMap.get(16).subtract(dataMap.get(17)));
            } else {
                //  纳税调整数（第4行+第16行-第17行）-第13行
                amount = dataMap.get(4).add(dataMap.get(16)).subtract(dataMap.get(17)).subtract(dataMap.get(13));
            }
            amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(2, amount);
            return amount;
        }
        // Every entry in itemTypes is matched above, so only row types outside that list reach
        // this line.
        return "";
    }

    /**
     * 取表中取数
     *
     * @param customParams
     * @param columnType
     * @param entrytype
     * @return
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype) {
        // The column is turned into its item number, and the inherited getCellAmount reads the
        // cell from tccit_advert_detail.
        String itemnumber = projects.get(columnType);
        return getCellAmount(customParams, MONEY, entrytype, null, itemnumber, null, "tccit_advert_detail");
    }

    /**
     * Sums the amount field of every matching detail record and rounds it to two decimals; no
     * record gives zero.
     */
    private BigDecimal getDetailAmount(Map<String, Object> customParams, String columnType, String entrytype) {
        QFilter[] filters = getqFilters(customParams, columnType, entrytype);
        DynamicObject[] deductTzDetails = BusinessDataServiceHelper.load("tccit_advert_detail", "amount,fetchamount", filters);
        if (deductTzDetails.length > 0) {
            BigDecimal amount = Arrays.stream(deductTzDetails)
                    .map(s -> s.getBigDecimal("amount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            return amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 判断是否存在
     *
     * @param customParams
     * @param columnType
     * @param entrytype
     * @return
     */
    private boolean exists(Map<String, Object> customParams, String columnType, String entrytype) {
        // Uses the same filters as getDetailAmount, so it is true exactly when getDetailAmount
        // would find records.
        QFilter[] filters = getqFilters(customParams, columnType, entrytype);
        return QueryServiceHelper.exists("tccit_advert_detail", filters);
    }

    /**
     * Reads the originalmoney that calc stored on one row type for the period. The parameter
     * shadows the itemTypes field. A missing row gives zero.
     */
    private BigDecimal getOriginalmoney(Map<String, Object> customParams, String itemTypes) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // 项目条件
        QFilter itemtypeFilter = new QFilter("itemtype", "=", itemTypes);
        // 主体条件
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // 时间条件
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DynamicObject object = QueryServiceHelper.queryOne("tccit_advert_script", "originalmoney", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
        return object == null ? BigDecimal.ZERO : object.getBigDecimal("originalmoney");
    }

    /**
     * 取表中取数或者取调整明细金额
     *
     * @param customParams
     * @param columnType
     * @param entrytype
     * @param isAJustAmount
     * @return
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype, boolean isAJustAmount) {
        // With the flag false, this is the plain cell fetch. With it true, it sums the
        // adjustamount of each matching tccit_adjust_detail record, and no record gives 0.00.
        if (!isAJustAmount) {
            return getAmount(customParams, columnType, entrytype);
        }
        QFilter[] filters = getqFilters(customParams, columnType, entrytype);
        DynamicObject[] adjustDetails = BusinessDataServiceHelper.load("tccit_adjust_detail", "adjustamount,totalamount", filters);
        BigDecimal totalamount = Arrays.stream(adjustDetails)
                .map(s -> isAJustAmount ? s.getBigDecimal("adjustamount") : s.getBigDecimal("totalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return totalamount.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 构造不同的key取值
     *
     * @param customParams
     * @param columnType
     * @param entrytype
     * @return
     */
    private QFilter[] getqFilters(Map<String, Object> customParams, String columnType, String entrytype) {
        Object orgid = customParams.get("orgid");
        // Detail and adjustment tables filter on org, while the worksheet table filters on orgid.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        String itemnumber = projects.get(columnType);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
        // Matches both the bare item number and the same number followed by an underscore.
        QFilter itemnumberFilter = new QFilter("itemnumber", "=", itemnumber)
                .or(new QFilter("itemnumber", "=", itemnumber + "_"));
        return new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
    }

    /**
     * 超链接点击触发事件，打开明细弹窗
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The grid row index is 0-based and is mapped to the detail entry type of that row.
        String entrytype = AdvertScriptRowIndexEnum.getEntryByRowIndex(rowIndex);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These writes go into the form's own custom-params map, which is handed to the dialog
        // unchanged.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", projects.get(evt.getFieldName()));
        customParams.put("entryname", "tccit_advert_detail");
        customParams.remove("existsRules");

        //获取原金额
        BigDecimal sum = BigDecimal.valueOf(0.0);
        // Sums the originalmoney that calc saved on the 002_01 row; an empty value counts as zero.
        if (AdvertScriptRowIndexEnum.SIX.getEntry().equals(entrytype)) {
            //取 002_01 行保存的原金额
            String original_amount_field = "originalmoney";
            QFilter itemtypeFilter = new QFilter("itemtype", "=", "002_01");
            QFilter qFilter2 = new QFilter("orgid", "=", Long.parseLong((String) customParams.get("orgid")));
            QFilter qFilter1 = new QFilter("skssqq", "=", DateUtils.stringToDate((String) customParams.get("skssqq")));
            QFilter qFilter = new QFilter("skssqz", "=", DateUtils.stringToDate((String) customParams.get("skssqz")));
            DynamicObjectCollection query = QueryServiceHelper.query("tccit_advert_script", original_amount_field,
                    new QFilter[]{itemtypeFilter, qFilter, qFilter1, qFilter2});
            sum = query.stream().map(s -> StringUtil.isEmpty(s.getString(original_amount_field)) ? BigDecimal.ZERO
                    : s.getBigDecimal(original_amount_field)).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // When entry-two details exist, the original amount stays 0.0 and existsRules stays
        // absent.
        if (AdvertScriptRowIndexEnum.TWO.getEntry().equals(entrytype)) {
            boolean exists = exists(customParams, evt.getFieldName(), AdvertScriptRowIndexEnum.TWO.getEntry());
            // existsRules=false is set only here. The map is shared, so it is cleared on every
            // click before this check.
            if (!exists) {
                //没有明细时，原金额取 001_02 行保存的原金额
                sum = getOriginalmoney(customParams, "001_02");
                customParams.put("existsRules", Boolean.FALSE);
            }
        }
        // The original amount is passed in the params map, so the dialog receives it through the
        // same map.
        customParams.put("originalamount", sum);
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * 推出下一层新表单
     *
     * @param customParams
     * @param formId
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opened modally in add-new status with the shared params map, so the dialog sees every
        // key set above.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * 获取上一年度年报（A105060）中广告费和业务宣传费行的累计结转以后年度扣除额
     *
     * @return
     */
    private BigDecimal getLjjzyhndkce(Map<String, Object> customParams) {
        final String qysdsnb = "qysdsnb";
        String orgId = String.valueOf(customParams.get("orgid"));
        String skssqq = String.valueOf(customParams.get("skssqq"));
        // The year comes from the period start, and the lookup covers the previous calendar year
        // from its first day to its last.
        int year = DateUtils.getYearOfDate(DateUtils.stringToDate(skssqq));
        BigDecimal ljjzyhndkce = BigDecimal.valueOf(0.0);
        // The record's id becomes the sbbid that selects the matching tccit_qysds_a105060 row,
        // which is further narrowed by a localized row name.
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(orgId, qysdsnb, (year - 1) + "-01-01", (year - 1) + "-12-31", 0, null);
        if (null != dynamicObject) {
            String sbbid = dynamicObject.getString(ID);
            QFilter qFilter = new QFilter("sbbid", "=", sbbid);
            QFilter qFilter2 = new QFilter("ewblname", "=",
                    ResManager.loadKDString("广告费和业务宣传费", "AdvertScriptTZFormPlugin_0", "taxc-tccit"));
            DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("tccit_qysds_a105060", "ljjzyhndkce", new QFilter[]{qFilter, qFilter2});
            if (dynamicObject1 != null) {
                ljjzyhndkce = dynamicObject1.getBigDecimal("ljjzyhndkce");
            }
        }
        return ljjzyhndkce;
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves only. The grid is not reloaded here; only afterCreateNewData
        // calls initData.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Removes the same worksheet rows that calc deletes, with the org and dates taken from the
        // engine model's strings.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // 项目条件
        QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
        // 主体条件
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // 时间条件
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete("tccit_advert_script", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the money column offers linked amounts; every entry name gets the same answer.
        return Sets.newHashSet(MONEY);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // seq is 1-based, so subtracting one gives the 0-based index that getEntryByRowIndex also
        // receives in hyperLinkClick.
        String entrytype = AdvertScriptRowIndexEnum.getEntryByRowIndex(row.getInt("seq") - 1);
        // Mutates and returns the form's own params map. Unlike hyperLinkClick, it sets neither
        // originalamount nor clears existsRules.
        customParams.put("entryname", "tccit_advert_detail");
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("itemnumber", projects.get(column));
        return customParams;
    }

    /**
     * 定义当前节点依赖于哪些节点
     *
     * @return key 当前节点，value 依赖的其他节点列表
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Names the two nodes whose saved data 002_01 reads: the worksheet sum table and the
        // deemed-sales summary.
        return new HashMap() {{
            put(AdvertScriptTZFormPlugin.class.getSimpleName(), Lists.newArrayList(A100000_1_DGFormPlugin.class.getSimpleName()
                    , ThinkOfSellFormPlugin.class.getSimpleName()));
        }};
    }
}
