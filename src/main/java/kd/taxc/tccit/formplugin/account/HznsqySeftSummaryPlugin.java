/*
 * Computes, stores and displays the tccit_seft_hznsqy_summary rows for one organization and tax
 * period, taken from the orgid, skssqq and skssqz custom parameters. calc walks the fourteen item
 * types in a fixed order. Each calcAmount result goes into dataMap so that later rows (2, 3,
 * 3a–3c, 5) can read earlier ones, and the whole set then replaces the period's saved drafts.
 * buildForm copies the saved rows into the entry grid. Editing an amount reloads the saved rows,
 * recomputes the dependent rows, saves them and rebuilds the grid. Clicking an amount opens a
 * modal adjustment dialog, and calcSummery chains into the branch summary calculation.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.draft.HznsqySeftSummaryService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Acts both as the grid's form plugin and, through calcSummery, deleteData and getNodeDependentOn,
 * as a calculation-engine node. The per-instance fields dataMap, yjsbbids and yjsbb only hold
 * meaningful values within one calc run.
 */
public class HznsqySeftSummaryPlugin extends AbstractEngine implements HyperLinkClickListener, Observer{

    private static Log logger = LogFactory.getLog(HznsqySeftSummaryPlugin.class);

    private static final String ENTRYENTITY = "entryentity";
    private static final String ITEMNO = "itemno";
    public static final String ITEMTYPE = "itemtype";
    private static final String AMOUNT = "amount";

    private static final String TCCIT_SEFT_HZNSQY_SUMMARY = "tccit_seft_hznsqy_summary";
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * These are the rows whose amounts add up to row 2, in both calcAmount and propertyChanged.
     * Row 2e is not part of this sum.
     */
    private static final ArrayList<String> TOW_LIST = Lists.newArrayList("2a", "2b", "2c", "2d");

    private static final String TCCIT_QYSDS_ZB = "tccit_qysds_zb";
    private static final String TCCIT_POLICY_CONFIRM = "tccit_policy_confirm";
    private static final String ENTRYTYPE = "fzjgsummary";

    /**
     * The list order is the calculation order, and each row's inputs come before it: 2 after
     * 2a–2e, 3 after 1 and 2, 3c after 3a, and 5 after 3a, 3b, 3d and 4. Reordering the list makes
     * calcAmount read dataMap entries that are not there yet.
     */
    private static final ArrayList<String> itemtypes = Lists.newArrayList("1", "2a", "2b", "2c", "2d", "2e", "2", "3", "3a", "3b", "3c", "3d", "4", "5");
    /**
     * These are the rows a user may type into. packageData leaves their amount text alone and
     * applies the fixed display to every other row.
     */
    private static final ArrayList<String> canAlterItemtypes = Lists.newArrayList("2a", "2b", "2c", "2d", "2e");

    /**
     * 计算引擎生成时，需要将生成的金额放于此容器
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>(128);

    /**
     * 当前期间能够查询到的申报表ids
     */
    private List<Object> yjsbbids = null;
    /**
     * 当前期间能够查询到的申报表
     */
    private DynamicObjectCollection yjsbb = null;

    @Override
    public void initialize() {
        // Registers the row-rendering hook, and registers this plugin as the hyperlink listener on
        // the grid so that amount clicks reach hyperLinkClick.
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.addPackageDataListener(this::packageData);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Rewrites the amount cell of every row outside 2a–2e: it rounds the value to two places
     * HALF_UP, passes it through DataFormat.formatMicrometer and prefixes the "<nolink>" tag. For
     * example, 1234.565 is shown as the formatted text of 1234.57. Other columns, and rows 2a–2e,
     * keep the grid's own text.
     */
    private void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject d = e.getRowData();
        StringBuilder link = new StringBuilder("<nolink>");
        if (columnDesc.getEntryKey().equals(ENTRYENTITY) && !canAlterItemtypes.contains(d.getString(ITEMTYPE))) {
            if(AMOUNT.equals(columnDesc.getKey())){
                BigDecimal amount = d.getBigDecimal(AMOUNT).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(link.append(DataFormat.formatMicrometer(amount.toString())).toString());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // canReCalc is inherited and decides whether the figures are recomputed first. Either way,
        // buildForm then shows whatever is saved for the period.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        buildForm();
    }

    @Override
    public void calcSummery(Map<String, Object> customParams){
        // This table is recomputed and saved before the branch summary runs. The new
        // FzjgSeftSummaryPlugin instance receives only the same custom parameters and shares none
        // of this instance's fields.
        calc(customParams);
        //用计算好的数据再触发分支机构汇总计算
        new FzjgSeftSummaryPlugin().calcSummery(customParams);
    }

    /**
     * 生成视图
     */
    private void buildForm() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        // Saved rows are sorted by itemtype as text, so the grid shows 1, 2, 2a…2e, 3, 3a…3d, 4, 5
        // rather than the calculation order.
        QFilter itemtypeFilter = new QFilter(ITEMTYPE, QCP.in, itemtypes);
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_SEFT_HZNSQY_SUMMARY, " * ", new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "itemtype asc");
        // When nothing is saved for the period, the grid is left as it is, not cleared.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);

        int rowIndex = 0;
        // An empty grid gets one new row per saved record. Otherwise existing rows are overwritten
        // by position, so the call made after an edit refreshes values without adding rows.
        boolean flag = entryentity.size() <= 0;
        for (DynamicObject object : query) {
            DynamicObject row = flag ? entryentity.addNew() : entryentity.get(rowIndex);
            String itemType = object.getString(ITEMTYPE);
            row.set(ITEMNO, itemType); //项目编号
            row.set(ITEMTYPE, itemType); //项目类型(隐藏)
            BigDecimal amount = object.getBigDecimal(AMOUNT); //金额
            row.set(AMOUNT, amount);
            rowIndex++;
        }
        // Refreshes the entry on the client so the rewritten rows are shown.
        this.getView().updateView(ENTRYENTITY);
    }


    /**
     * 执行计算,将计算结果保存至表
     *
     * @param customParams
     */
    private void calc(Map<String, Object> customParams) {
        // Cleared so that each run starts empty and every row lookup only sees values produced in
        // this pass.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // Walks itemtypes in order, and calcAmount records each result in dataMap before a later
        // row needs it.
        for (String itemType : itemtypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_SEFT_HZNSQY_SUMMARY);
            dynamicObject.set("itemno", itemType);
            dynamicObject.set(ITEMTYPE, itemType);
            dynamicObject.set(AMOUNT, calcAmount(itemType, AMOUNT, customParams));
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        // 校验金额整数位长度，超过13位则不保存并提示
        Map<String, Object> result = checkAmountValue(sum, AMOUNT, ITEMNO);
        boolean success = (boolean) result.get("success");
        // Old drafts for the period are deleted only after every row passes the length check, and
        // then all fourteen new rows are saved. On failure the previously saved figures stay, and
        // the message names the first offending item and its amount.
        if (success) {
            DraftService.clearCurrentPeriod(TCCIT_SEFT_HZNSQY_SUMMARY, orgid, skssqq, skssqz);
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        } else {
            // Placeholder %1$s takes the item number and %2$s the amount, both filled by
            // String.format from the check result.
            String msg = ResManager.loadKDString("数据保存失败,第%1$s行数据计合计结果为%2$s,金额整数位长度不能超过13位", "HznsqySeftSummaryPlugin_1", "taxc-tccit", new Object[0]);
            this.getView().showErrorNotification(String.format(msg, result.get(ITEMNO), result.get(AMOUNT)));
        }


    }

    /**
     *  计算金额特殊处理,小数点前面数值超过13位需要提示
     * @param sum
     * @param field
     * @param itemField
     * @return
     */
    private Map<String, Object> checkAmountValue(List<DynamicObject> sum, String field, String itemField){
        // Counts integer digits on the plain string with the minus sign removed. For example,
        // -12345678901234.50 has 14 digits and fails, while 1234567890123.99 has 13 and passes.
        // The loop stops at the first failing row and returns its amount under field and its item
        // under itemField; otherwise the result holds only success=true.
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        for (DynamicObject object : sum) {
            BigDecimal bigDecimal = object.getBigDecimal(field);
            String amountStr = String.valueOf(bigDecimal);
            amountStr = amountStr.replace("-", "");
            String[] split = amountStr.split("\\.");
            if (split[0].length() > 13) {
                result.put("success", false);
                result.put(field, object.getBigDecimal(field));
                result.put(itemField, object.getString(itemField));
                return result;
            }
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only amount edits are handled. The period's saved rows are reloaded, the edited row and
        // the derived rows 2, 3, 3a–3c and 5 are rewritten and saved, and buildForm refills the
        // grid from storage. This assumes rows 2, 3, 3a–3d, 4 and 5 are all saved, as calc saves
        // every item type.
        String name = e.getProperty().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get(ORGID);
        String skssqz = (String) customParams.get(SKSSQZ);
        if(name.equals(AMOUNT)){
            // Only the first change in the set is used.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject rowDataObject = changeData.getDataEntity();
            ArrayList<QFilter> qfilters = DraftService.getQfilters(this.getView().getFormShowParameter().getCustomParams());
            // Collects the ids of the saved rows that match DraftService's period filters.
            // BusinessDataServiceHelper.load then reads them as full entities that can be modified
            // and saved.
            Function<ArrayList<QFilter>, Object[]> idFunction = filters ->
                    QueryServiceHelper.query(TCCIT_SEFT_HZNSQY_SUMMARY, "id", filters.toArray(new QFilter[filters.size()])).stream().map((s) -> s.get("id")).toArray();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idFunction.apply(qfilters),MetadataServiceHelper.getDataEntityType(TCCIT_SEFT_HZNSQY_SUMMARY));
            if(dynamicObjects != null && dynamicObjects.length > 0){
                // A cleared cell counts as zero. A String value is parsed, and any other value is
                // cast to BigDecimal.
                Object newValue =  changeData.getNewValue() == null ? BigDecimal.ZERO : changeData.getNewValue();
                BigDecimal newAmount = (newValue instanceof String) ? new BigDecimal(String.valueOf(newValue)) : (BigDecimal)newValue;
                // Indexes the saved rows by itemtype; when an itemtype is duplicated, the later
                // row wins.
                Map<String, DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toMap(a -> a.getString(HznsqySeftSummaryPlugin.ITEMTYPE), b -> b,(m,n)->n));
                DynamicObject dynamicObject = collect.get(rowDataObject.getString(HznsqySeftSummaryPlugin.ITEMTYPE));
                if(dynamicObject != null ){
                    // A negative entry is stored as zero and the grid cell is reset to zero as
                    // well, so typing -50 saves 0.
                    if(newAmount.compareTo(BigDecimal.ZERO) < 0){
                        newAmount = BigDecimal.ZERO;
                        this.getModel().setValue(AMOUNT, BigDecimal.ZERO, changeData.getRowIndex());
                    }
                    dynamicObject.set(AMOUNT, newAmount);
                }
                //修改固定第二行
                DynamicObject dynamicObject2 = collect.get("2");
                //手动填写的第2行
                BigDecimal amount2 = BigDecimal.ZERO;
                // Row 2 is rebuilt from 2a–2d as they now stand, including the value just entered.
                // A missing row counts as zero.
                for (String string : TOW_LIST) {
                    DynamicObject obj = collect.get(string);
                    amount2 = amount2.add(obj == null ? BigDecimal.ZERO : obj.getBigDecimal(AMOUNT));
                }
                dynamicObject2.set(AMOUNT, amount2);
                //第三行
                DynamicObject dynamicObject3 = collect.get("3");
                DynamicObject dynamicObject1 = collect.get("1");
                BigDecimal amount1 = dynamicObject1 == null ? BigDecimal.ZERO : dynamicObject1.getBigDecimal(AMOUNT);
                // Row 3 is row 1 minus row 2; for example, 1000 − 300 = 700. A missing row 1
                // counts as zero.
                BigDecimal amount3 = amount1.subtract(amount2);
                dynamicObject3.set(AMOUNT, amount3);
                //第三行a，b，c，d
                DynamicObject dynamicObject3a = collect.get("3a");
                DynamicObject dynamicObject3b = collect.get("3b");
                DynamicObject dynamicObject3c = collect.get("3c");
                DynamicObject dynamicObject3d = collect.get("3d");
                //第四行
                DynamicObject dynamicObject4 = collect.get("4");

                // The stored rate is a fraction, rounded to two decimals with HALF_UP (mode 4) as in
                // calcAmount. A rate of 0.25 on a row 3 of 1000 gives 250.00.
                // With a group scheme, 3a is the scheme amount and 3c is row 3 minus 3a, as in calcAmount.
                Date skssqqDate = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
                // The scheme is looked up by org and period start. With participation, a row 3 of
                // 700 and a scheme amount of 400 give 3a = 400 and 3c = 300.
                DynamicObject groupScheme = HznsqySeftSummaryService.getGroupScheme(Long.parseLong(orgid), skssqqDate);
                boolean participation = null != groupScheme && groupScheme.getBoolean("participation");
                BigDecimal amount3a = participation
                        ? HznsqySeftSummaryService.getAmount(Long.parseLong(orgid), skssqqDate, DateUtils.stringToDate(skssqz), HznsqySeftSummaryService.getUnifiedSocialCreditCode(Long.parseLong(orgid)))
                        : amount3.multiply((getRate(orgid,skssqz, "zjgftbl")).setScale(2,BigDecimal.ROUND_HALF_UP));
                // 3b always uses the czjzfpbl rate, whether or not a group scheme applies.
                BigDecimal amount3b = amount3.multiply((getRate(orgid,skssqz, "czjzfpbl")).setScale(2,BigDecimal.ROUND_HALF_UP));
                BigDecimal amount3c = participation ? amount3.subtract(amount3a) : amount3.multiply((getRate(orgid,skssqz, "fzjgftbl")).setScale(2,BigDecimal.ROUND_HALF_UP));
                dynamicObject3a.set(AMOUNT,amount3a);
                dynamicObject3b.set(AMOUNT,amount3b);
                dynamicObject3c.set(AMOUNT,amount3c);
                // Row 5 adds 3a, 3b, 3d and 4. Rows 3d and 4 are taken as stored, because an edit
                // does not recompute them.
                BigDecimal amount5 = amount3a.add(amount3b).add(dynamicObject3d.getBigDecimal(AMOUNT)).add(dynamicObject4.getBigDecimal(AMOUNT));
                DynamicObject dynamicObject5 = collect.get("5");
                dynamicObject5.set(AMOUNT,amount5);
                // Saves all loaded rows in one call, then redraws the grid from storage so the
                // derived rows show their new values.
                SaveServiceHelper.save(dynamicObjects);
                buildForm();
            }
        }
    }

    /**
     * 计算
     *
     * @param rowType      行类型
     * @param columnType   列类型
     * @param customParams 参数
     * @return
     */
    private Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Returns the amount for one row and records it in dataMap under getKey(rowType,
        // columnType); the only exception is a 2e adjustment, which returns early without being
        // recorded. Rows 2 to 5 read earlier entries from dataMap, so callers must go through
        // itemtypes in order.
        BigDecimal amount = BigDecimal.ZERO;
        //第1行 取当年税收抵免数据的金额
        if ("1".equals(rowType)) {
            String skssqq = (String) customParams.get(SKSSQQ);
            String orgid = (String) customParams.get(ORGID);
            // Row 1 uses the tax credit record whose year nd equals the year of the period start.
            // With no record, it stays zero.
            int yearOfDate = DateUtils.getYearOfDate(DateUtils.stringToDate(skssqq));
            QFilter qFilter = new QFilter("nd", QCP.equals, String.valueOf(yearOfDate)).and("orgid", QCP.equals, Long.valueOf(orgid));
            DynamicObject object = QueryServiceHelper.queryOne("tccit_yh_taxcredit_data", "ynamount", qFilter.toArray());
            amount = object == null ? amount : object.getBigDecimal("ynamount");
        }
        //固定第二行 自动计算 2a至2d行的金额相加
        if ("2".equals(rowType)) {
            // Adds the dataMap values of 2a–2d, all computed earlier in the same pass.
            amount = DraftService.getSum(TOW_LIST, columnType, dataMap);
        }
        if ("2a".equals(rowType)) {
            // For rows 2a–2e the sources are tried in this order: the adjustment table's
            // totalamount, returned as is; then the amount already saved for the row; then the
            // prepayment returns. Only the last source is clamped at zero.
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                this.dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                return adjustAmount;
            }
            //<调整表获取结束>
            BigDecimal one = getOne(customParams, rowType);
            if(one != null){
                amount = one;
            }else{
                //<申报表开始>
                DynamicObjectCollection yjSbb = getYjSbb((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
                if (EmptyCheckUtils.isNotEmpty(yjSbb)) {
                    amount = yjSbb.stream().map((a) -> a.getBigDecimal("tdywyjzsdse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
                //<申报表结束>
            }

        }
        if ("2b".equals(rowType)) {
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                this.dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                return adjustAmount;
            }
            BigDecimal one = getOne(customParams, rowType);
            if(one != null){
                amount = one;
            }else{
                DynamicObjectCollection yjSbb = getYjSbb((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
                if (EmptyCheckUtils.isNotEmpty(yjSbb)) {
                    // Same source order as 2a, summing zjgftybtsdse instead.
                    amount = yjSbb.stream().map((a) -> a.getBigDecimal("zjgftybtsdse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        }
        if ("2c".equals(rowType)) {
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                this.dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                return adjustAmount;
            }
            BigDecimal one = getOne(customParams, rowType);
            if(one != null){
                amount = one;
            }else{
                DynamicObjectCollection yjSbb = getYjSbb((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
                if (EmptyCheckUtils.isNotEmpty(yjSbb)) {

                    // Same source order as 2a, summing czjzfpybtsdse instead.
                    amount = yjSbb.stream().map((a) -> {return a.getBigDecimal("czjzfpybtsdse");}).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        }
        //2d行 汇总集团内各组织预缴申报表的分支机构分摊所得税额
        if ("2d".equals(rowType)) {
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                this.dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                return adjustAmount;
            }
            BigDecimal one = getOne(customParams, rowType);
            if(one != null){
                amount = one;
            }else{
                // Takes the organizations listed in the qysds group detail for this collecting org
                // at the period end. It then sums fzjgbqftybtsdse over each organization's
                // prepayment returns, and an organization with no returns adds nothing.
                DynamicObjectCollection objects = OrgGroupService.queryOrgGroupDetailForCollectedOrg("qysds", (String) customParams.get(ORGID), (String)customParams.get(SKSSQZ));
                if (!CollectionUtils.isEmpty(objects)) {
                    List<Long> orgIds = (List) objects.stream().map(s -> s.getLong(ORGID)).collect(Collectors.toList());
                    amount = orgIds.stream().flatMap(s -> {
                        DynamicObjectCollection yjSbb = getYjSbb(String.valueOf(s), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
                        return CollectionUtils.isEmpty(yjSbb) ? new DynamicObjectCollection().stream() : yjSbb.stream();
                    }).map(a -> {
                        return a.getBigDecimal("fzjgbqftybtsdse");
                    }).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        }
        if ("2e".equals(rowType)) {
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                // 2e行的调整数不写入dataMap
                return adjustAmount;
            }
            BigDecimal one = getOne(customParams, rowType);
            if(one != null){
                amount = one;
            }else{
                DynamicObjectCollection yjSbb = getYjSbb((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
                if (EmptyCheckUtils.isNotEmpty(yjSbb)) {

                    // Sums zjgztscjybmftsdse. Unlike 2a–2d, row 2e feeds no later row.
                    amount = yjSbb.stream().map((a) -> {return a.getBigDecimal("zjgztscjybmftsdse");}).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        }

        //固定第三行 金额=第1行的金额-第2行的金额
        if ("3".equals(rowType)) {
            // Both operands come from dataMap, so rows 1 and 2 must already have run in this pass;
            // for example, 5000 − 1200 = 3800.
            amount = this.dataMap.get(DraftService.getKey("1", columnType))
                    .subtract(this.dataMap.get(DraftService.getKey("2", columnType)));
        }
        //3a
        if ("3a".equals(rowType)) {
            //参与集团方案时按集团方案取数，否则按政策确认的比例计算
            DynamicObject groupScheme = HznsqySeftSummaryService.getGroupScheme(Long.parseLong((String) customParams.get(ORGID)), DateUtils.stringToDate((String) customParams.get(SKSSQQ)));
            // The participation flag is read from the scheme found for the org and the period
            // start. Without a scheme, the rate path is taken.
            if (null != groupScheme && groupScheme.getBoolean("participation")) {
                String unifiedSocialCreditCode = HznsqySeftSummaryService.getUnifiedSocialCreditCode(Long.parseLong((String) customParams.get(ORGID)));
                // The scheme amount is fetched by org, period and the org's unified social credit
                // code.
                amount = HznsqySeftSummaryService.getAmount(Long.parseLong((String) customParams.get(ORGID)),DateUtils.stringToDate((String) customParams.get(SKSSQQ)),DateUtils.stringToDate((String) customParams.get(SKSSQZ)), unifiedSocialCreditCode);

            } else {
                //第3行 * 总机构分摊比例
                BigDecimal bigDecimal = dataMap.get(DraftService.getKey("3", columnType));
                // The rate is rounded to two places before multiplying. A stored 0.335 becomes
                // 0.34, so a row 3 of 2000 gives 680.00.
                amount = bigDecimal.multiply((getRate((String) customParams.get(ORGID), (String) customParams.get(SKSSQZ), "zjgftbl")).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        }
        //3b 第3行*财政集中分配比例
        if ("3b".equals(rowType)) {
            BigDecimal bigDecimal = dataMap.get(DraftService.getKey("3", columnType));
            // getRate returns zero unless the policy confirmation has declaretype 210; in that
            // case 3b comes out as zero.
            amount = bigDecimal.multiply((getRate((String) customParams.get(ORGID), (String) customParams.get(SKSSQZ), "czjzfpbl")).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        //3c
        if ("3c".equals(rowType)) {
            //参与集团方案时为第3行-3a行，否则按政策确认的比例计算
            DynamicObject groupScheme = HznsqySeftSummaryService.getGroupScheme(Long.parseLong((String) customParams.get(ORGID)), DateUtils.stringToDate((String) customParams.get(SKSSQQ)));
            if (null != groupScheme && groupScheme.getBoolean("participation")) {
                // Needs 3a from earlier in this pass, and 3c becomes the part of row 3 not covered
                // by the scheme amount.
                BigDecimal row3 = dataMap.get(DraftService.getKey("3", columnType));
                BigDecimal row3a = dataMap.get(DraftService.getKey("3a", columnType));
                amount = row3.subtract(row3a);
            } else {
                //第3行 * 分支机构分摊比例
                BigDecimal bigDecimal = dataMap.get(DraftService.getKey("3", columnType));
                amount = bigDecimal.multiply((getRate((String) customParams.get(ORGID), (String) customParams.get(SKSSQZ), "fzjgftbl")).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        }
        //3d
        if ("3d".equals(rowType)) {
            //取分支机构汇总表中独立生产经营部门的分配所得税额
            ArrayList<QFilter> qfilters = DraftService.getQfilters(customParams);
            // The department label comes from the resource bundle, and the like filter matches
            // entry rows whose fzjgmc contains that text.
            String fzjgmc = ResManager.loadKDString("（独立生产经营部门）", "HznsqySeftSummaryPlugin_0", "taxc-tccit", new Object[0]);
            qfilters.add(new QFilter("entryentity.fzjgmc", "like", "%" + fzjgmc + "%"));
            DynamicObjectCollection fzjg_summary = QueryServiceHelper.query("tccit_seft_fzjg_summary", " id,orgid,entryentity.fpsdse ", qfilters.toArray(new QFilter[qfilters.size()]));
            // Only the first returned row is used. With no match or a null fpsdse, 3d stays zero.
            if (EmptyCheckUtils.isNotEmpty(fzjg_summary) && fzjg_summary.get(0).get("entryentity.fpsdse") != null) {
                amount = fzjg_summary.get(0).getBigDecimal("entryentity.fpsdse");
            }
        }
        //第4行 金额为0
        if ("4".equals(rowType)) {
            amount = BigDecimal.ZERO;
        }
        //第5行 3a+3b+3d+4的合计
        if ("5".equals(rowType)) {
            // Adds 3a, 3b, 3d and 4 from dataMap; for example, 680 + 170 + 50 + 0 = 900.
            amount = DraftService.getSum(Lists.newArrayList("3a", "3b", "3d", "4"), columnType, dataMap);
        }
        // Every row that did not return early is recorded here for later rows.
        this.dataMap.put(DraftService.getKey(rowType, columnType), amount);
        return amount;
    }

    /**
     * 获取调整数，存在就不再调用公式计算
     *
     * @param customParams
     * @param rowType
     * @return
     */
    private BigDecimal getAdjustAmount(Map<String, Object> customParams, String rowType) {
        // Returns the adjustment record's totalamount, or null when there is none. Callers treat a
        // non-null result as the final amount.
        DynamicObject dynamicObject = getAdjust(customParams, rowType);
        if (dynamicObject != null) {
            return dynamicObject.getBigDecimal("totalamount");
        }
        return null;
    }

    /**
     * 存在调整表数，获取源数据=总计-调整数,没有调整数就返回空
     *
     * @param customParams
     * @param rowType
     * @return
     */
    private BigDecimal getAdjustOriginalAmount(Map<String, Object> customParams, String rowType) {
        // Computes total minus adjustment, e.g. 1200 − 200 = 1000, and returns null when no
        // adjustment record exists.
        DynamicObject dynamicObject = getAdjust(customParams, rowType);
        if (dynamicObject != null) {
            BigDecimal totalamount = dynamicObject.getBigDecimal("totalamount");
            BigDecimal adjustamount = dynamicObject.getBigDecimal("adjustamount");
            return totalamount.subtract(adjustamount);
        }
        return null;
    }

    /**
     * 获调整数据
     *
     * @param customParams
     * @param rowType
     * @return
     */
    private DynamicObject getAdjust(Map<String, Object> customParams, String rowType) {
        // Item numbers take the form 2a_fzjgsummary. The filter also accepts the same text with a
        // trailing underscore.
        String itemnumber = rowType + "_" + ENTRYTYPE;
        Object orgid = customParams.get(ORGID);
        QFilter qFilter_org = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter qFilter_starttime = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter qFilter_endtime = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter qFilter_itemnumber = new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"));
        QFilter qFilter_entrytype = new QFilter("entrytype", QCP.equals, ENTRYTYPE);
        QFilter[] filter = new QFilter[]{qFilter_org, qFilter_starttime, qFilter_endtime, qFilter_entrytype, qFilter_itemnumber};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,titlename,adjustexplain";
        // queryOne yields a single record, so at most one adjustment is used per row and period.
        return QueryServiceHelper.queryOne("tccit_adjust_detail", selectPrope, filter);
    }

    /**
     * 预缴申报表数据
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private DynamicObjectCollection getYjSbb(String orgid, String skssqq, String skssqz) {
        // These are the fields the 2a–2e branches read from the returns.
        String selectFields = "id,tdywyjzsdse,zjgftybtsdse,czjzfpybtsdse,fzjgbqftybtsdse,zjgztscjybmftsdse";
        List<Object> yjSbbids = getYjSbbids(orgid, skssqq, skssqz);
        // The shared yjsbb field is reset on each call, so it only holds the result for the last
        // org queried. It stays null when no return ids are found.
        yjsbb = null;
        if (EmptyCheckUtils.isNotEmpty(yjSbbids)) {
            // Only rows whose ewblxh is 1 are read from each return.
            QFilter qFilter = new QFilter("ewblxh", QCP.equals, "1");
            QFilter qFilter1 = new QFilter("sbbid", QCP.in, yjSbbids);
            yjsbb = QueryServiceHelper.query(TCCIT_QYSDS_ZB, selectFields, new QFilter[]{qFilter, qFilter1});
        }
        return yjsbb;
    }

    /**
     * 按月或按季查询企业所得税预缴申报表ids
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private List<Object> getYjSbbids(String orgid, String skssqq, String skssqz) {

        // Tax limit aysb selects monthly returns and ajsb selects quarterly ones. Any other value
        // gives an empty list, which makes getYjSbb return null.
        String taxLimit = TaxBaseDataUtils.getTaxLimit("qysds", Long.valueOf(orgid));
        ArrayList<Object> arrayList = new ArrayList<>(16);
        if (StringUtil.equals(taxLimit, "aysb")) {
            DynamicObjectCollection dynamicObjectCollection = YbnsrService.querySbbs(Lists.newArrayList(orgid), "qysdsjb", "month", skssqq, skssqz);
            arrayList.addAll((Collection) dynamicObjectCollection.stream().map(a -> a.getString("id")).collect(Collectors.toList()));

        } else if (StringUtil.equals(taxLimit, "ajsb")) {
            DynamicObjectCollection dynamicObjectCollection = YbnsrService.querySbbs(Lists.newArrayList(orgid), "qysdsjb", "season", skssqq, skssqz);
            arrayList.addAll((Collection) dynamicObjectCollection.stream().map(a -> a.getString("id")).collect(Collectors.toList()));
        }
        // The list is also kept in the yjsbbids field, which each call overwrites.
        yjsbbids = arrayList;
        return yjsbbids;
    }

    /**
     * 获取本单位的那一行的值
     *
     * @param customParams
     * @return
     */
    public BigDecimal getOne(Map<String, Object> customParams, String itemtype) {
        // Reads the amount already saved for one item type in this org and period, or null if that
        // row was never saved. During calc it is called before the period is cleared, so it sees
        // the previous run's figures.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        QFilter itemtypeFilter = new QFilter(ITEMTYPE, QCP.equals, itemtype);
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        DynamicObject one = QueryServiceHelper.queryOne("tccit_seft_hznsqy_summary", AMOUNT, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
        return one != null ? one.getBigDecimal(AMOUNT) : null;
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Removes the saved rows of this table for the engine model's org and period.
        DraftService.clearCurrentPeriod(TCCIT_SEFT_HZNSQY_SUMMARY, orgid, skssqq, skssqz);//删除草稿
    }

    /**
     * 根据组织id及查询参数获取比例
     *
     * @param orgid
     * @param endDate
     * @param type
     * @return
     */
    private BigDecimal getRate(String orgid, String endDate, String type) {
        // Looks up the policy confirmation by org and exact period end date. A rate is produced
        // only when declaretype is 210; with any other type or no record, the result is zero.
        QFilter qFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter qFilter1 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
        DynamicObject dyo = QueryServiceHelper.queryOne(TCCIT_POLICY_CONFIRM, "declaretype,zjgftbl,czjzfpbl,fzjgftbl", new QFilter[]{qFilter, qFilter1});
        BigDecimal rate = new BigDecimal(0);
        if (null != dyo && "210".equals(dyo.getString("declaretype"))) {
            if ("zjgftbl".equals(type)) {
                if (dyo.getString("zjgftbl") != null) {
                    rate = new BigDecimal(dyo.getString("zjgftbl"));
                } else {
                    // Default rates apply when the field is empty: 0.5 for zjgftbl and 0.25 for
                    // czjzfpbl and fzjgftbl.
                    rate = new BigDecimal("0.5");
                }
            } else if ("czjzfpbl".equals(type)) {
                if (dyo.getString("czjzfpbl") != null) {
                    rate = new BigDecimal(dyo.getString("czjzfpbl"));
                } else {
                    rate = new BigDecimal("0.25");
                }
            } else {
                if (dyo.getString("fzjgftbl") != null) {
                    rate = new BigDecimal(dyo.getString("fzjgftbl"));
                } else {
                    rate = new BigDecimal("0.25");
                }
            }
        }
        return rate;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = getControl(key);
        // The itemtype is read without a row index, so it comes from the grid's current row.
        String rowType = (String) itemsEntity.getModel().getValue(ITEMTYPE);
        String columnType = evt.getFieldName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //总计-用于弹窗展示
        BigDecimal originalamount = getOne(customParams, rowType);
        //调整表存在 原始数据=总计-调整表的值
        BigDecimal adjustOriginalAmount = getAdjustOriginalAmount(customParams, rowType);

        // These fill the parameters the dialog reads. The item number uses the same
        // rowType_fzjgsummary form that getAdjust queries. originalamount is the saved total minus
        // the adjustment when one exists, otherwise the saved total; for example, 1200 saved with
        // an adjustment of 200 shows 1000.
        customParams.put("columnType", columnType);
        customParams.put("entrytype", ENTRYTYPE);
        customParams.put("itemnumber", rowType + "_" + ENTRYTYPE);
        customParams.put("originalamount", adjustOriginalAmount == null ? originalamount : adjustOriginalAmount);
        customParams.put("existsRules", Boolean.FALSE);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tccit_detail_tz_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opens tccit_detail_tz_dialog modally, in add-new status, with these parameters.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is offered as a link cell, whichever entry is named.
        return Sets.newHashSet(AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEMTYPE);

        // Sets the same entrytype, columnType and itemnumber keys as hyperLinkClick for the given
        // row, but without originalamount or existsRules.
        customParams.put("entrytype", ENTRYTYPE);
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemtype + "_" + ENTRYTYPE);
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Lists by simple class name the nodes this one depends on: the tax credit plugin that row
        // 1's data comes from and the branch summary that row 3d reads.
        return new HashMap() {{
            put(HznsqySeftSummaryPlugin.class.getSimpleName(), Lists.newArrayList(YhTaxCreditFormPlugin.class.getSimpleName(), FzjgSeftSummaryPlugin.class.getSimpleName()));
        }};
    }
}
