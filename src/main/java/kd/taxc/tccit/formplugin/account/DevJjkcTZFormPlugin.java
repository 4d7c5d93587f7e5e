/*
 * Keeps one stored summary row per item type for an organisation and tax period in
 * tccit_dev_jjkc_summary, and shows those rows in an editable grid. calc, reached through
 * calcSummery, rebuilds every row. Base amounts come from the detail entity, the yearly
 * tccit_develop_jjkc record and last year's declared annual report, and the rows in calcItem are
 * then summed or derived through the shared dataMap before the period is deleted and saved again.
 * On open, initData loads the stored rows and formats each amount; a hyperlink click opens a modal
 * adjustment dialog whose close callback recomputes the rows and reloads the grid. The period
 * comes from the orgid, skssqq and skssqz custom parameters, and a fixed cut-off on skssqq selects
 * the shorter item list, locks every amount and fixes the rate at 100.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;
import kd.taxc.tccit.common.enums.RuleAmountFieldEnum;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * 研究开发费用加计扣除计算表
 */
public class DevJjkcTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer, BeforeF7SelectListener {
    /**
     * Used both as the form id of the adjustment dialog and as the close-callback action id, so
     * closedCallBack reacts only when that dialog closes.
     */
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String AMOUNT = "amount";
    private static final String ORIGINAL_AMOUNT = "originalamount";
    private static final String DEDUCTIONTYPE = "deductiontype";
    private static final String JJKCBLJJSFF = "jjkcbljjsff";
    /**
     * Entity holding the stored rows per item type, org and period; initData reads it, calc,
     * closedCallBack and updateData write it, and clearCurrentPeriod deletes from it.
     */
    private static final String DEV_JJKC_SUM = "tccit_dev_jjkc_summary";
    /**
     * Yearly record that getDynamicObject loads for kxssl, deductiontype, jjkcbljjsff, jjkcbl and
     * the dsjd/qsjd/bndyffyjjkcze fields; also the entry key for every RuleAmountFieldEnum lookup
     * here.
     */
    private static final String DEVELOP_JJKC = "tccit_develop_jjkc";
    /**
     * Detail entity handed to getCellAmount and passed to the dialog as entryname.
     */
    private static final String DEV_JJKC_DETAIL = "tccit_dev_jjkc_detail";
    /**
     * Row order used when the period starts on or before the cut-off. clearCurrentPeriod and the
     * deductiontype/jjkcbljjsff updates also use it. Every type in the shorter list below is also
     * in this one, so deleting by this list removes rows of either layout.
     */
    private static final List<String> itemTypes = Arrays.asList("kxssl", "zzhzjz", "ryrgfy", "zjcsyfhdrygzxj", "zjcsyfhdrywxyj", "wpyfrydlwfy",
            "zjtrfy", "yfhdzjxhclfy", "yfhdzjxhrlfy", "yfhdzjxhdlfy", "mjgyzbkfzzf", "bgczcypyjybcssdgzf", "yyszcpdjyf", "yqsbwhtzjywxdfy",
            "zrdyfhdyqsbzlf", "zjfy", "dyqdzjf", "dsbdzjf", "wxzctxfy", "rjdtxfy", "zlqdtxfy", "fzljsdtxfy", "xcpsjfy", "xcpsjf",
            "xgygczdf", "xyyzdlcsyf", "ktkfjsdxcsyf", "qtxgfy", "zlffyfzxfbxf", "yfcgfy", "zscqsqzcdlf", "zgflbcylbcyl", "clfhyf", "xetzhqtxgfy",
            "wtyfhjje", "wtjnjghgryffsfy", "wtjwjgyffsdfy", "yxjjkcdjwjgyffy", "wtjwgryffsdfy", "ndyffyxj", "bnfyhje", "bnzbhje", "bnxcwxzctxe",
            "yqndxcwxzcbntxe", "yxkcdyffy", "xkcdtssr", "yxkcyffydjtssr", "dnxsyfzjxccpdclbf", "yqxsyfzjxccpdclbf", "bnyxjjkcdyfjf", "dsjdyxjjkcdyffyje", "qsjdyxjjkcdyffyje",
            "jjkcbl", "bndyffyjjkcze", "dsjdxgfyjjkc", "qsjdxgfyjjkc", "xsyfhdxccpyhndkj");
    /**
     * 2023版行次
     */
    private static final List<String> itemTypes2023 = Arrays.asList("kxssl", "zzhzjz", "ryrgfy", "zjcsyfhdrygzxj", "zjcsyfhdrywxyj", "wpyfrydlwfy",
            "zjtrfy", "yfhdzjxhclfy", "yfhdzjxhrlfy", "yfhdzjxhdlfy", "mjgyzbkfzzf", "bgczcypyjybcssdgzf", "yyszcpdjyf", "yqsbwhtzjywxdfy",
            "zrdyfhdyqsbzlf", "zjfy", "dyqdzjf", "dsbdzjf", "wxzctxfy", "rjdtxfy", "zlqdtxfy", "fzljsdtxfy", "xcpsjfy", "xcpsjf",
            "xgygczdf", "xyyzdlcsyf", "ktkfjsdxcsyf", "qtxgfy", "zlffyfzxfbxf", "yfcgfy", "zscqsqzcdlf", "zgflbcylbcyl", "clfhyf", "xetzhqtxgfy",
            "wtyfhjje", "wtjnjghgryffsfy", "wtjwjgyffsdfy", "yxjjkcdjwjgyffy", "wtjwgryffsdfy", "ndyffyxj", "bnfyhje", "bnzbhje", "bnxcwxzctxe",
            "yqndxcwxzcbntxe", "yxkcdyffy", "xkcdtssr", "yxkcyffydjtssr", "dnxsyfzjxccpdclbf", "yqxsyfzjxccpdclbf", "bnyxjjkcdyfjf",
            "jjkcbl", "bndyffyjjkcze", "xsyfhdxccpyhndkj");

    /**
     * 不可联查的行次
     */
    private static final Set<String> nolinkItem = Sets.newHashSet(
            "zzhzjz",
            "wtyfhjje",
            "ndyffyxj",
            "yxkcdyffy",
            "yxkcyffydjtssr",
            "bnyxjjkcdyfjf",
            "jjkcbl",
            "xsyfhdxccpyhndkj"
    );
    /**
     * 非暂存状态下不可联查的行次
     */
    private static final Set<String> exNolinkItem = Sets.newHashSet(
            "dsjdyxjjkcdyffyje",
            "qsjdyxjjkcdyffyje",
            "bndyffyjjkcze",
            "dsjdxgfyjjkc",
            "qsjdxgfyjjkc"
    );

    /**
     * Rows derived from other rows after the base pass, kept in dependency order: the six group
     * rows come before zzhzjz, which sums them; zzhzjz comes before ndyffyxj; yxkcdyffy comes
     * before yxkcyffydjtssr; and that row comes before the last two, which both read it.
     * Reordering would make a row read an amount that has not been computed yet.
     */
    private static final List<String> calcItem = Arrays.asList("ryrgfy", "zjtrfy", "zjfy", "wxzctxfy", "xcpsjfy", "qtxgfy", "zzhzjz", "wtyfhjje", "ndyffyxj", "yxkcdyffy", "yxkcyffydjtssr", "bnyxjjkcdyfjf","xsyfhdxccpyhndkj");
    /**
     * Row indexes whose amount cell setEnableRow leaves editable for periods up to the cut-off,
     * and which setEnable locks again when billstatus is not "A".
     */
    private static final List<Integer> enableItem = Arrays.asList(50, 51, 53, 54, 55);
    /**
     * Group rows that CalcAmountEnum sums from child rows. The dialog can override their total,
     * and their detail lookup depends on whether tax-preference rules exist for them.
     */
    private static final List<String> LEVEL_2 = Arrays.asList("ryrgfy", "zjtrfy", "zjfy", "wxzctxfy", "xcpsjfy", "qtxgfy");
    protected static final String KXSSL = "kxssl";
    protected static final String YQXSYFZJXCCPDCLBF = "yqxsyfzjxccpdclbf";

    /**
     * Working set of one calculation, keyed by getKey(itemType). calc and closedCallBack clear and
     * fill it, then calcAmount(String) and addAllItemAmount read and overwrite amounts on these
     * same objects, which are the ones saved afterwards.
     */
    private Map<String, DynamicObject> dataMap = new HashMap<>();

    /**
     * Routes grid hyperlink clicks to hyperLinkClick and the jjkcbljjsff F7 list to
     * beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        BasedataEdit orgEdit = this.getControl(JJKCBLJJSFF);
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * The grid is filled from stored rows before the status locks are applied, because initData
     * recreates the entry rows those locks target.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        initData();
        setEnable(customParams.get("billstatus"));
    }

    /**
     * Any status other than "A", including a missing one, locks the amount cells of the enableItem
     * rows and both header fields; status "A" changes nothing here.
     */
    private void setEnable(Object billstatus) {
        if (!"A".equals(billstatus)) {
            for (Integer index : enableItem) {
                getView().setEnable(false, index, "amount");
            }
            getView().setEnable(false, "deductiontype", "jjkcbljjsff");
        }
    }

    /**
     * Each handled field writes the edit straight to the stored rows; derived rows are not
     * recalculated here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (AMOUNT.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            String type = (String) changeSet[0].getDataEntity().get(ITEM_TYPE);
            // 验证金额为数值
            String value = ((String) newValue).replace(",", "");
            // Commas are stripped first, so "1,234.5" passes as 1234.5. Values such as "12a", ".5"
            // or an empty string fail the pattern, and the method returns before anything is
            // saved.
            if (!value.matches("[-+]?\\d+(?:\\.\\d+)?")) {
                this.getView().showTipNotification(ResManager.loadKDString("金额字段仅能录入数值,非数值将不被保存！", "DevJjkcTZFormPlugin_0", "taxc-tccit", new Object[0]));
                return;
            }
            // Only the edited row's item type is updated, and it receives the unformatted string,
            // e.g. "1234.5".
            updateData(value, name, Collections.singletonList(type));

            // The cell is then reset to formatted text, the same form initData shows.
            String displayValue = DataFormat.formatMicrometer(value);
            this.getModel().setValue(AMOUNT, displayValue, changeSet[0].getRowIndex());
        }
        // Header choices are copied onto every stored row of the period across the full item list,
        // so all rows keep the same values that calc copies from the yearly record.
        if (DEDUCTIONTYPE.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            updateData(newValue, name, itemTypes);
        }

        if (JJKCBLJJSFF.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            updateData(newValue, name, itemTypes);
        }
    }


    /**
     * Reads org and period from custom params; a missing or non-numeric orgid makes Long.parseLong
     * throw before anything loads. Only rows that already exist are changed, so with none stored
     * nothing is written.
     */
    private void updateData(Object newValue, String name, List<String> itemTypes) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        DynamicObject[] jjkcDatas = getJjkcSum(orgid, skssqq, skssqz, itemTypes);
        for (DynamicObject jjkcData : jjkcDatas) {
            jjkcData.set(name, newValue);
        }
        // Stored rows are updated rather than deleted and re-saved, so their itemno and other
        // fields stay as they were.
        SaveServiceHelper.update(jjkcDatas);
    }

    /**
     * Row locks are set before the base afterBindData runs.
     */
    @Override
    public void afterBindData(EventObject e) {
        setEnableRow();
        super.afterBindData(e);
    }


    private void setEnableRow() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        Object skssqqStr = this.getView().getFormShowParameter().getCustomParam("skssqq");
        Date skssqq = DateUtils.stringToDate((String) skssqqStr);
        // Periods starting after the cut-off lock the amount of every row. Earlier periods lock
        // every row except indexes 50, 51, 53, 54 and 55, which count from zero in grid order, and
        // initData makes that order follow itemno.
        boolean isOut = skssqq.compareTo(DateUtils.stringToDate("2022-12-31")) > 0;
        for (int i = 0; i < entryentity.size(); i++) {
            if (isOut) {
                getView().setEnable(false, i, AMOUNT);
            } else if (!enableItem.contains(i)) {
                getView().setEnable(false, i, AMOUNT);
            }
        }
    }

    /**
     * Replaces the grid with the stored rows in itemno order. With no stored rows it returns early
     * and leaves both the grid and the header untouched.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        DynamicObject[] query = getJjkcSum(orgid, skssqq, skssqz, itemTypes);
        if (query==null || query.length <= 0) return;
        String billstatus = (String) customParams.get("billstatus");
        IDataModel model = this.getModel();
        // Header values come from the first row only; updateData and calc keep them equal across
        // all rows.
        model.setValue(DEDUCTIONTYPE, query[0].getString(DEDUCTIONTYPE));
        // An unset jjkcbljjsff is written as 0L rather than null.
        model.setValue(JJKCBLJJSFF, query[0].getDynamicObject(JJKCBLJJSFF)==null?0L:query[0].getDynamicObject(JJKCBLJJSFF).getLong("id"));
        // Existing rows are cleared and exactly one row is created per stored record, so row i
        // shows record i and gets itemno i + 1.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.length);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        // Amounts are stored in the grid as formatted text, not numbers, which is why
        // getOriginalAdjustAmount strips markup and commas before parsing them.
        for (DynamicObject object : query) {
            String itemType = object.getString(ITEM_TYPE);
            DynamicObject data = entryentity.get(rowIndex);
            // 序号
            dot.getProperty(ITEM_NO).setValueFast(data, rowIndex + 1);
            // 行次
            dot.getProperty(ITEM_TYPE).setValueFast(data, itemType);
            // 金额
            dot.getProperty(AMOUNT).setValueFast(data, formatData(object.getBigDecimal(AMOUNT), itemType, billstatus));
            rowIndex++;
        }
        // Refreshes the grid after the direct property writes above.
        getView().updateView("entryentity");
    }

    /**
     * Loads stored rows for one org whose period bounds both match exactly, restricted to the
     * given item types and sorted by itemno.
     */
    private DynamicObject[] getJjkcSum(Long orgid, Date skssqq, Date skssqz, List<String> itemTypes) {
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = "id,itemtype,amount,deductiontype,jjkcbljjsff,originalamount";
        return BusinessDataServiceHelper.load(DEV_JJKC_SUM, selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
    }

    /**
     * 金额格式化
     *
     * @param data
     * @param rowtype
     * @return
     */
    private String formatData(BigDecimal data, String rowtype, String billstatus) {
        // Rounds before formatting, so 1234.565 becomes "1234.57", while jjkcbl and kxssl round to
        // whole numbers: 150.4 shows from "150". jjkcbl is checked first and always gets the
        // "<nolink>" prefix, and kxssl never does. Other rows get the prefix when they are in
        // nolinkItem, when the row is bndyffyjjkcze in a period after the cut-off, or when the
        // status is not "A" and the row is in exNolinkItem.
        StringBuilder link = new StringBuilder("<nolink>");
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // 加计扣除比例
        if ("jjkcbl".equals(rowtype)) {
            return link.append(DataFormat.formatRate(data.setScale(0, BigDecimal.ROUND_HALF_UP).toString())).toString();
        }
        // 项目数量
        if (KXSSL.equals(rowtype)) {
            return DataFormat.formatMicrometer(data.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
        }

        boolean isOut = skssqq.compareTo(DateUtils.stringToDate("2022-12-31")) > 0;
        if (nolinkItem.contains(rowtype)) {
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }
        if (isOut && "bndyffyjjkcze".equals(rowtype)) {
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }
        if (!"A".equals(billstatus) && exNolinkItem.contains(rowtype)) {
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }
        return DataFormat.formatMicrometer(text);
    }

    /**
     * Builds fresh rows instead of updating stored ones, so itemno always follows the chosen list.
     * Any amount typed in the grid for this period is replaced by the computed value.
     */
    private void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        DynamicObjectCollection sum = new DynamicObjectCollection();
        int itemNo = 0;

        // Loaded once and reused for every row, both to pick the detail item number in getAmount
        // and to skip re-summing rule-driven rows below.
        Map<String, List<DynamicObject>> hasRulesMap = hasRulesMap(orgid);
        // The yearly record may be absent; then every new row gets deductiontype "" and
        // jjkcbljjsff 0L.
        DynamicObject jjkc = getDynamicObject(customParams);

        // After the cut-off the shorter list is used. It drops dsjdyxjjkcdyffyje,
        // qsjdyxjjkcdyffyje, dsjdxgfyjjkc and qsjdxgfyjjkc, so later rows get lower itemno values
        // than in the longer layout.
        List<String> types = skssqq.compareTo(DateUtils.stringToDate("2022-12-31")) > 0 ? itemTypes2023 : itemTypes;
        for (String itemType : types) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(DEV_JJKC_SUM);
            itemNo++;
            dynamicObject.set(ITEM_NO, itemNo);
            dynamicObject.set(ITEM_TYPE, itemType);
            // 金额
            boolean hasRules = hasRulesMap.get(itemType) != null;
            // Base amount for each row. Derived rows get zero here unless they are rule fields,
            // and the loop below fills them.
            BigDecimal amount = calcAmount(dynamicObject, itemType, customParams,hasRules);
            dynamicObject.set(AMOUNT, amount);
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            dynamicObject.set(DEDUCTIONTYPE, jjkc!=null?jjkc.getString(DEDUCTIONTYPE):"");
            dynamicObject.set(JJKCBLJJSFF, jjkc!=null?jjkc.get(JJKCBLJJSFF):0L);
            sum.add(dynamicObject);
            // Stored under the key that calcAmount(String) looks up, e.g. "zjfy&amount", so the
            // derived pass edits these very objects before they are saved.
            dataMap.put(getKey(itemType), dynamicObject);
        }
        // 计算其他的金额
        for (String item : calcItem) {
            //有规则的行次不重新汇总
            if(hasRulesMap.get(item) != null){
                continue;
            }
            // A derived row with at least one rule entry keeps its base-pass amount, and rows that
            // sum it read that amount.
            calcAmount(item);
        }

        // Deletion happens after every amount is computed and just before saving. It uses the full
        // item list, so rows left over from the other layout are removed too.
        clearCurrentPeriod(orgid, skssqq, skssqz);
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * 查询税收优惠规则，按项目类型分组
     * @param orgid
     * @return 项目类型对应的规则分录
     */
    private Map<String, List<DynamicObject>> hasRulesMap(Long orgid) {
        // Flattens the entry rows of all SSYH rules for the org and groups them by projecttype.
        // Every caller treats a non-null group for an item type as meaning rules drive that row; a
        // rule without entries adds nothing.
        List<DynamicObject> ssyhRuleList = RuleService.getSharingAndOrgRules(orgid, RuleTypeEnum.SSYH, null).get(RuleTypeEnum.SSYH);
        return ssyhRuleList.stream().flatMap(s -> s.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.groupingBy(s -> s.getString("projecttype")));
    }


    /**
     * 计算指定行次的金额
     *
     * @param item
     */
    private void calcAmount(String item) {
        // Skips types with no row in dataMap, so a type outside the loaded rows is left alone.
        DynamicObject dyo = dataMap.get(getKey(item));
        if (dyo == null) return;

        // Types with an enum entry are first set to the enum's sum. ndyffyxj, bnyxjjkcdyfjf and
        // xsyfhdxccpyhndkj have no entry and use only the formulas below.
        CalcAmountEnum calcAmountEnum = CalcAmountEnum.byKey(item);
        if (calcAmountEnum != null && dyo != null) {
            dyo.set(AMOUNT, addAllItemAmount(calcAmountEnum.items));
        }
        //如果本年费用小计
        if ("ndyffyxj".equals(item)) {
            // zzhzjz counts as zero when its row is missing, but the other two inputs must have
            // rows in dataMap.
            BigDecimal zzhzjz = dataMap.get(getKey("zzhzjz")) != null ? dataMap.get(getKey("zzhzjz")).getBigDecimal(AMOUNT) : BigDecimal.ZERO;
            BigDecimal wtjnjghgryffsfy = dataMap.get(getKey("wtjnjghgryffsfy")).getBigDecimal(AMOUNT);
            BigDecimal yxjjkcdjwjgyffy = dataMap.get(getKey("yxjjkcdjwjgyffy")).getBigDecimal(AMOUNT);
            // Example: zzhzjz 1000, wtjnjghgryffsfy 500 and yxjjkcdjwjgyffy 200 give 1000 + 400 +
            // 200 = 1600.
            BigDecimal amount = zzhzjz.add(wtjnjghgryffsfy.multiply(new BigDecimal("0.8"))).add(yxjjkcdjwjgyffy);
            dyo.set(AMOUNT, amount);

        } else if ("bnyxjjkcdyfjf".equals(item)) {
            BigDecimal yxkcyffydjtssr = dataMap.get(getKey("yxkcyffydjtssr")).getBigDecimal(AMOUNT);
            BigDecimal dnxsyfzjxccpdclbf = dataMap.get(getKey("dnxsyfzjxccpdclbf")).getBigDecimal(AMOUNT);
            BigDecimal yqxsyfzjxccpdclbf = dataMap.get(getKey("yqxsyfzjxccpdclbf")).getBigDecimal(AMOUNT);
            // A negative result is stored as zero, because the shortfall is carried by
            // xsyfhdxccpyhndkj. For example, 1000 − 200 − 300 = 500, while 100 − 150 − 50 = −100
            // stores 0.
            BigDecimal amount = yxkcyffydjtssr.subtract(dnxsyfzjxccpdclbf).subtract(yqxsyfzjxccpdclbf).max(BigDecimal.ZERO);
            dyo.set(AMOUNT, amount);

        }else if("xsyfhdxccpyhndkj".equals(item)){
            BigDecimal yxkcyffydjtssr = dataMap.get(getKey("yxkcyffydjtssr")).getBigDecimal(AMOUNT);
            BigDecimal dnxsyfzjxccpdclbf = dataMap.get(getKey("dnxsyfzjxccpdclbf")).getBigDecimal(AMOUNT);
            BigDecimal yqxsyfzjxccpdclbf = dataMap.get(getKey("yqxsyfzjxccpdclbf")).getBigDecimal(AMOUNT);
            // Mirrors bnyxjjkcdyfjf by keeping only a negative difference, as its magnitude: 100 −
            // 150 − 50 = −100 stores 100, while 1000 − 200 − 300 = 500 stores 0.
            BigDecimal subtract = yxkcyffydjtssr.subtract(dnxsyfzjxccpdclbf).subtract(yqxsyfzjxccpdclbf);
            BigDecimal amount = BigDecimal.ZERO;
            //小于0时取绝对值
            if (subtract.compareTo(BigDecimal.ZERO) < 0) {
                amount = subtract.abs();
            }
            dyo.set(AMOUNT, amount);
        }
    }

    /**
     * 行次金额合计
     *
     * @param items
     * @return
     */
    private BigDecimal addAllItemAmount(String... items) {
        // Adds the current amounts of the listed rows, negating any name prefixed with "-". Every
        // listed name must have a row in dataMap, and an empty list gives zero. For
        // yxkcyffydjtssr, yxkcdyffy 800 and xkcdtssr 300 give 800 + (−300) = 500.
        return Stream.of(items).map(item -> {
            BigDecimal amount;
            if (item.startsWith("-")) {
                String key = getKey(item.substring(1));
                amount = dataMap.get(key).getBigDecimal(AMOUNT).negate();//以减号开头时取负数
            } else {
                String key = getKey(item);
                amount = dataMap.get(key).getBigDecimal(AMOUNT);
            }
            return amount;
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * 计算前清空当前期
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        // Uses the full item list, which covers every type of the shorter list, for the exact org
        // and period bounds.
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(DEV_JJKC_SUM, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * 计算金额
     *
     * @param dynamicObject
     * @param rowType
     * @param customParams
     * @return
     */
    private BigDecimal calcAmount(DynamicObject dynamicObject, String rowType, Map<String, Object> customParams, boolean hasRules) {
        // ruleField holds every amount field configured for the yearly entity. It is tested before
        // the named cases below, so any row type listed there takes its amount from getAmount
        // alone.
        Set<String> ruleField = RuleAmountFieldEnum.byEntry(DEVELOP_JJKC).stream()
                .map(RuleAmountFieldEnum::getAmountFieldList)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // 规则金额字段从明细取数
        if (ruleField.contains(rowType)) {
            return getAmount(customParams, rowType,hasRules);
        }
        // 项目数量
        if (KXSSL.equals(rowType)) {
            // The base is the yearly record's kxssl, or zero without a record. It is stored in
            // originalamount so hyperLinkClick can pass it to the dialog, and the detail amount is
            // added to it: base 3 plus detail 2 gives 5.
            DynamicObject jjkc = getDynamicObject(customParams);
            BigDecimal kxssl = jjkc!=null?jjkc.getBigDecimal(KXSSL):BigDecimal.ZERO;
            dynamicObject.set(ORIGINAL_AMOUNT, kxssl);
            BigDecimal amount = getAmount(customParams, KXSSL,hasRules);
            return kxssl.add(amount);
        }
        // 取上年度已申报年报的金额，加上明细金额
        if (YQXSYFZJXCCPDCLBF.equals(rowType)) {
            // Starts at zero. Without a declared report for last year, or without its matching
            // row, only the detail amount counts and originalamount stays unset.
            BigDecimal yqndjzje = BigDecimal.ZERO;
            String lastYearSbbid = getLastYearSbbid(customParams);
            if (StringUtils.isNotBlank(lastYearSbbid)) {
                // Reads yfhdfyje from the ewblxh "52" row of that report's tccit_qysds_a107012_mx
                // detail; for example, 2000 there plus a detail amount of 300 returns 2300.
                QFilter ewblxhFilter = new QFilter("ewblxh", "=", "52");
                QFilter sbbidFilter = new QFilter("sbbid", "=", lastYearSbbid);
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle("tccit_qysds_a107012_mx", "yfhdfyje", new QFilter[]{ewblxhFilter, sbbidFilter});
                if (dyo != null) {
                    yqndjzje = dyo.getBigDecimal("yfhdfyje");
                    dynamicObject.set(ORIGINAL_AMOUNT, yqndjzje);
                }
            }
            BigDecimal amount = getAmount(customParams, YQXSYFZJXCCPDCLBF,hasRules);
            return yqndjzje.add(amount);
        }
        // 加计扣除比例
        if ("jjkcbl".equals(rowType)) {
            // getRate returns a fixed 100 after the cut-off and the yearly jjkcbl otherwise.
            return getRate(customParams);
        }
        // 这几个字段取研发加计扣除底稿中的值
        if ("dsjdyxjjkcdyffyje".equals(rowType) || "qsjdyxjjkcdyffyje".equals(rowType) || "dsjdxgfyjjkc".equals(rowType) || "qsjdxgfyjjkc".equals(rowType) || "bndyffyjjkcze".equals(rowType)) {
            // These five rows copy the yearly record's fields of the same names, with no detail
            // amount added.
            return getSeasonAmount(customParams, rowType);
        }

        // Every other row, including derived calcItem rows that are not rule fields, starts at
        // zero and the derived pass fills it in.
        return BigDecimal.ZERO;
    }

    /**
     * 季度累计数、本年累计
     *
     * @param customParams
     * @param rowType
     * @return
     */
    private BigDecimal getSeasonAmount(Map<String, Object> customParams, String rowType) {
        // Returns zero when the year has no record; otherwise returns the record field whose name
        // equals the row type, which getDynamicObject selects.
        DynamicObject jjkc = getDynamicObject(customParams);
        if (jjkc == null) {
            return BigDecimal.ZERO;
        }
        return jjkc.getBigDecimal(rowType);
    }

    private DynamicObject getDynamicObject(Map<String, Object> customParams) {
        // Matches the calendar year of skssqq rather than the exact period, so every period of one
        // year reads the same record; declaretype must be "2". Each call runs a fresh query.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date first = DateUtils.getFirstDateOfYear(skssqq);
        Date last = DateUtils.getLastDateOfYear(skssqq);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        // 只取当前所属年度
        QFilter yearFilter = new QFilter("year", ">=", first).and("year", "<=", last);
        QFilter declaretypeFilter = new QFilter("declaretype", "=", "2");
        return BusinessDataServiceHelper.loadSingle(DEVELOP_JJKC, "kxssl,deductiontype,jjkcbl,jjkcbljjsff,dsjdyxjjkcdyffyje,qsjdyxjjkcdyffyje,dsjdxgfyjjkc,qsjdxgfyjjkc,bndyffyjjkcze", new QFilter[]{orgFilter, yearFilter, declaretypeFilter});
    }

    /**
     * 取规则引擎计算的行次金额
     *
     * @param customParams
     * @param entrytype
     * @return
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype,boolean hasRules) {
        // With no enum entry for the row, itemnumber stays null and is passed on as null.
        RuleAmountFieldEnum en = RuleAmountFieldEnum.byEntryAndAmountField(DEVELOP_JJKC, entrytype);
        String itemnumber = null;
        if (en != null) {
            /*
             * 存在规则引擎时，itemnumber取规则引擎金额字段的配置编码
             * 不存在规则引擎时，itemnumber取规则引擎金额字段对应汇总明细的汇总行次
             */
            if (LEVEL_2.contains(entrytype)) {
                // For group rows, the rule item number is used only when rules exist; otherwise
                // the enum's sum item type is used.
                itemnumber = hasRules ? en.getItemNumber() : en.getSumItemType();
            } else {
                itemnumber = en.getItemNumber();
            }
        }
        // getCellAmount receives the row type as the entry type, together with the chosen item
        // number and the detail entity.
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, DEV_JJKC_DETAIL);
    }

    /**
     * Builds rowType + "&amount", e.g. "ryrgfy&amount"; every reader and writer of dataMap must
     * use this format.
     */
    private String getKey(String rowType) {
        return new StringBuilder().append(rowType).append("&").append(AMOUNT).toString();
    }

    /**
     * 取配置的扣除比例
     *
     * @param customParams
     * @return
     */
    private BigDecimal getRate(Map<String, Object> customParams) {
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date date = DateUtils.stringToDate("2022-12-31");
        // Any period starting after the cut-off gets 100 whatever the yearly record holds. A null
        // skssqq falls through to the stored rate, and a missing record yields zero.
        if (skssqq != null && skssqq.compareTo(date) > 0) {
            return BigDecimal.valueOf(100L);
        }
        DynamicObject jjkc = getDynamicObject(customParams);
        if (jjkc == null) {
            return BigDecimal.ZERO;
        }
        return jjkc.getBigDecimal("jjkcbl");
    }

    /**
     * 调整行次弹窗回调
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Runs only for the adjustment dialog's action id and only when canReCalc allows it; any
        // other close is ignored.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String actionId = event.getActionId();
        if (TCCIT_DETAIL_TZ_DIALOG.equals(actionId) && canReCalc(customParams)) {
            dataMap.clear();
            Object returnData = event.getReturnData();
            String entrytype = null;
            BigDecimal adjustsumamount = BigDecimal.ZERO;
            // A close without a map result leaves entrytype null and the adjustment at zero, so no
            // row is overridden but the recalculation still runs.
            if (returnData instanceof Map) {
                Map<String, Object> params = (Map<String, Object>) returnData;
                // 调整行次金额
                adjustsumamount = (BigDecimal) params.get("adjustsumamount");
                // 行次
                entrytype = (String) params.get("entrytype");
            }
            Long orgid = Long.parseLong((String) customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

            // Unlike calc, this updates the stored rows in place, so only types already saved for
            // the period are recalculated and no rows are added.
            List<String> types = skssqq.compareTo(DateUtils.stringToDate("2022-12-31")) > 0 ? itemTypes2023 : itemTypes;

            DynamicObject[] jjkcDatas = getJjkcSum(orgid, skssqq, skssqz, types);
            Map<String, List<DynamicObject>> hasRulesMap = hasRulesMap(orgid);

            // Recomputes the base amount of every loaded row, except that the edited group row
            // takes the dialog's total. For example, closing after editing zjfy with 900 sets zjfy
            // to 900 whatever its children hold.
            for (DynamicObject jjkcData : jjkcDatas) {
                String itemtype = jjkcData.getString(ITEM_TYPE);
                BigDecimal amount = calcAmount(jjkcData, itemtype, customParams, hasRulesMap.get(itemtype) != null);
                if (LEVEL_2.contains(itemtype) && itemtype.equals(entrytype)) {
                    jjkcData.set(AMOUNT, adjustsumamount);
                } else {
                    jjkcData.set(AMOUNT, amount);
                }
                dataMap.put(getKey(itemtype), jjkcData);
            }

            // Group rows without rules, other than the edited one, become the sum of their
            // children plus the saved adjustment for "<item>_": children 100, 200 and 300 with an
            // adjustment of 50 give 650. Group rows with rules and the edited row keep what the
            // first loop set, and other derived rows use the same formulas as calc.
            for (String item : calcItem) {
                if (LEVEL_2.contains(item)) {
                    if(hasRulesMap.get(item) == null && !item.equals(entrytype)){//有规则引擎的行次不刷新只处理底稿录入
                        DynamicObject dyo = dataMap.get(getKey(item));
                        CalcAmountEnum calcAmountEnum = CalcAmountEnum.byKey(item);
                        if (calcAmountEnum != null && dyo != null) {
                            BigDecimal sumItems = addAllItemAmount(calcAmountEnum.items);
                            // 同步明细调整
                            BigDecimal adjustAmount = queryAdjustAmount(orgid, skssqq, skssqz, item);
                            dyo.set(AMOUNT, sumItems.add(adjustAmount));
                        }
                    }
                } else {
                    calcAmount(item);
                }
            }

            // After saving, the grid is rebuilt from storage, and the edit marks and both lock
            // passes are applied again, because initData recreates every entry row.
            SaveServiceHelper.save(jjkcDatas);
            initData();
            markEditCells(getEntryName(), NssbDraftTypeEnum.ADJUST_RECORD.getNumber());
            setEnable(customParams.get("billstatus"));
            setEnableRow();
        }
    }

    /**
     * Finds the saved adjustment whose itemnumber is the item followed by "_", e.g. "ryrgfy_".
     * createParams passes the same key for group rows without rules. Returns zero when none
     * exists.
     */
    private BigDecimal queryAdjustAmount(Long orgid, Date skssqq, Date skssqz, String item) {
        QFilter q1 = new QFilter("org", "=", orgid);
        QFilter q2 = new QFilter("skssqq", "=", skssqq);
        QFilter q3 = new QFilter("skssqz", "=", skssqz);
        QFilter q4 = new QFilter("itemnumber", "=", item + "_");
        DynamicObject object = QueryServiceHelper.queryOne("tccit_adjust_detail", "adjustamount", new QFilter[]{q1, q2, q3, q4});
        return object != null ? object.getBigDecimal("adjustamount") : BigDecimal.ZERO;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The item type comes from the clicked grid's model. columnType and entrytype are put into
        // the form's custom params map, which is then handed to the dialog.
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String itemtype = String.valueOf(itemsEntity.getModel().getValue(ITEM_TYPE));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", itemtype);
        QFilter qFilter2 = new QFilter("orgid", "=", Long.parseLong((String) customParams.get("orgid")));
        QFilter qFilter1 = new QFilter("skssqq", "=", DateUtils.stringToDate((String) customParams.get("skssqq")));
        QFilter qFilter = new QFilter("skssqz", "=", DateUtils.stringToDate((String) customParams.get("skssqz")));
        BigDecimal amt = BigDecimal.ZERO;
        // kxssl and yqxsyfzjxccpdclbf pass the base that calc stored in originalamount, rounded to
        // two places, or 0.00 when no stored row matches.
        if (KXSSL.equals(itemtype)) {
            customParams.put("entryname", DEV_JJKC_DETAIL);
            QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "=", itemtype);
            DynamicObject query = QueryServiceHelper.queryOne(DEV_JJKC_SUM, ORIGINAL_AMOUNT, new QFilter[]{itemtypeFilter, qFilter, qFilter1, qFilter2});
            if (query != null) {
                amt = query.getBigDecimal(ORIGINAL_AMOUNT);
            }
            customParams.put(ORIGINAL_AMOUNT, amt.setScale(2, RoundingMode.HALF_UP));
            // 项目数量只能录入正整数
            customParams.put("mustPositiveInt", Boolean.TRUE);
            customParams.put("notPositiveIntMsg", ResManager.loadKDString("项目数量应为正整数。", "DevJjkcTZFormPlugin_1", "taxc-tccit", new Object[0]));
            showForm(customParams);
        } else if (YQXSYFZJXCCPDCLBF.equals(itemtype)) {
            customParams.put("entryname", DEV_JJKC_DETAIL);
            QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "=", itemtype);
            DynamicObject query = QueryServiceHelper.queryOne(DEV_JJKC_SUM, ORIGINAL_AMOUNT, new QFilter[]{itemtypeFilter, qFilter, qFilter1, qFilter2});
            if (query != null) {
                amt = query.getBigDecimal(ORIGINAL_AMOUNT);
            }
            customParams.put(ORIGINAL_AMOUNT, amt.setScale(2, RoundingMode.HALF_UP));
            showForm(customParams);
        } else if (LEVEL_2.contains(itemtype)) {
            // Group rows tell the dialog whether rules exist, and send the rule item number when
            // they do or the item type itself when they do not.
            Map<String, List<DynamicObject>> hasRulesMap = hasRulesMap(Long.parseLong((String) customParams.get("orgid")));
            boolean existsRules = hasRulesMap.get(itemtype) != null;
            RuleAmountFieldEnum en = RuleAmountFieldEnum.byEntryAndAmountField(DEVELOP_JJKC, itemtype);
            String itemnumber = LEVEL_2.contains(itemtype) && existsRules ? en.getItemNumber() : itemtype;
            customParams.put("itemnumber", itemnumber);
            customParams.put("entryname", DEV_JJKC_DETAIL);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            // For a rule-free group, the original amount is the sum of its child rows as the grid
            // currently shows them, passed under "originalamount_" plus the item type.
            BigDecimal originalamount = getOriginalAdjustAmount(LEVEL_2, hasRulesMap, itemtype, entity);
            customParams.put("originalamount_" + itemtype, originalamount.setScale(2, BigDecimal.ROUND_HALF_UP));
            customParams.put("existsRules", existsRules);
            customParams.put("closecallback", "closecallback");
            showForm(customParams);
        } else {
            // Other rows send the enum's item number, so the enum must have an entry for the type.
            RuleAmountFieldEnum en = RuleAmountFieldEnum.byEntryAndAmountField(DEVELOP_JJKC, itemtype);
            String itemnumber = en.getItemNumber();
            customParams.put("itemnumber", itemnumber);
            customParams.put("entryname", DEV_JJKC_DETAIL);
            showForm(customParams);
        }
    }

    /**
     * 无规则的汇总行次，取其下级明细行次在表格中的金额合计
     *
     * @param level2
     * @param hasRulesMap
     * @param itemtype
     * @param entity
     * @return
     */
    private BigDecimal getOriginalAdjustAmount(List<String> level2, Map<String, List<DynamicObject>> hasRulesMap, String itemtype, DynamicObjectCollection entity) {
        // Returns zero for rule-driven rows, non-group rows and rows without an enum entry.
        if (hasRulesMap.get(itemtype) == null && level2.contains(itemtype)) {
            RuleAmountFieldEnum ruleAmountFieldEnum = RuleAmountFieldEnum.byEntryAndAmountField(DEVELOP_JJKC, itemtype);
            if (ruleAmountFieldEnum != null) {
                List<String> amountFieldList = ruleAmountFieldEnum.getAmountFieldList();
                // Sums the grid rows whose type is one of the enum's amount fields, excluding the
                // group row itself, by parsing their display text. "1,200.00" and "<nolink>300.00"
                // give 1200.00 + 300.00 = 1500.00, and an empty cell counts as 0.
                return entity.stream()
                        .filter(s -> amountFieldList.contains(s.getString(ITEM_TYPE)) && !itemtype.equals(s.getString(ITEM_TYPE)))
                        .map(s -> {
                            // 去掉格式化内容后再转换为金额
                            String amount = s.getString(AMOUNT);
                            amount = amount.replaceAll("<nolink>", "").replaceAll(",", "");
                            return new BigDecimal(StringUtil.isEmpty(amount) ? "0" : amount);
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Opens the dialog modally in add-new status with the given params. Its close callback carries
     * TCCIT_DETAIL_TZ_DIALOG as the action id, which is how closedCallBack recognises it.
     */
    private void showForm(Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, TCCIT_DETAIL_TZ_DIALOG);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 取上年度已申报的企业所得税年报id
     *
     * @param customParams
     * @return
     */
    private String getLastYearSbbid(Map<String, Object> customParams) {
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // Asks YbnsrService for the org's qysdsnb report, passing the period as the raw parameter
        // strings.
        DynamicObject sbb = YbnsrService.queryYbnsr(orgid, "qysdsnb", skssqq, skssqz, -12, null);
        if (sbb != null) {
            String declarestatus = sbb.getString("declarestatus");
            String billstatus = sbb.getString("billstatus");
            // Counts the report only when its billstatus is not "A" and its declarestatus is
            // "declared"; otherwise returns null, and the caller falls back to a zero base.
            if (!"A".equals(billstatus) && "declared".equals(declarestatus)) {
                return sbb.getString("id");
            }
        }
        return null;
    }

    /**
     * Runs the whole of calc, including deleting and re-saving the period's rows.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Removes the stored rows for the engine model's org and period, using the same full item list
     * as calc.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Filters only the jjkcbljjsff field. If either period bound is missing, the user gets a
        // tip and no list filter is set.
        if (JJKCBLJJSFF.equals(name)) {
            Object skssqq = customParams.get("skssqq");
            Object skssqz = customParams.get("skssqz");
            if (Objects.isNull(skssqq) || Objects.isNull(skssqz)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写起止所属期", "DevJjkcTZFormPlugin_2", "taxc-tccit", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Keeps entries numbered 110, 121 or 122 under business definition CIT-YFJJKC whose
            // validity covers the whole period: validfrom on or before skssqq, and expired on or
            // after skssqz or empty.
            QFilter listFilter = new QFilter("number", "in", new String[]{"110", "121", "122"});
            listFilter.and(new QFilter("bizdef.number", "=", "CIT-YFJJKC"));
            // 所属期内有效
            listFilter.and(new QFilter("validfrom", "<=", DateUtils.stringToDate((String) skssqq))
                    .and(new QFilter("expired", ">=", DateUtils.stringToDate((String) skssqz))
                            .or(new QFilter("expired", "is null", null))));
            listShowParameter.getListFilterParameter().setFilter(listFilter);
        }
    }


    /**
     * 汇总行次金额计算公式配置
     */
    private enum CalcAmountEnum {
        /*
         * 以减号开头的行次按负数合计
         */
        zzhzjz("zzhzjz", "ryrgfy", "zjtrfy", "zjfy", "wxzctxfy", "xcpsjfy", "xetzhqtxgfy"),
        /**
         * 人员人工费用
         */
        ryrgfy("ryrgfy", "zjcsyfhdrygzxj", "zjcsyfhdrywxyj", "wpyfrydlwfy"),
        /**
         * 直接投入费用
         */
        zjtrfy("zjtrfy", "yfhdzjxhclfy", "yfhdzjxhrlfy", "yfhdzjxhdlfy", "mjgyzbkfzzf", "bgczcypyjybcssdgzf", "yyszcpdjyf", "yqsbwhtzjywxdfy", "zrdyfhdyqsbzlf"),
        /**
         * 折旧费用
         */
        zjfy("zjfy", "dyqdzjf", "dsbdzjf"),
        /**
         * 无形资产摊销
         */
        wxzctxfy("wxzctxfy", "rjdtxfy", "zlqdtxfy", "fzljsdtxfy"),
        /**
         * 新产品设计费
         */
        xcpsjfy("xcpsjfy", "xcpsjf", "xgygczdf", "xyyzdlcsyf", "ktkfjsdxcsyf"),
        /**
         * 其他相关费用
         */
        qtxgfy("qtxgfy", "zlffyfzxfbxf", "yfcgfy", "zscqsqzcdlf", "zgflbcylbcyl", "clfhyf"),
        /**
         * 委托研发合计金额
         */
        wtyfhjje("wtyfhjje", "wtjnjghgryffsfy", "wtjwjgyffsdfy", "wtjwgryffsdfy"),
        /**
         * Sums bnfyhje, bnxcwxzctxe and yqndxcwxzcbntxe; for example, 500 + 100 + 50 = 650.
         */
        yxkcdyffy("yxkcdyffy", "bnfyhje", "bnxcwxzctxe", "yqndxcwxzcbntxe"),
        /**
         * The "-" prefix makes addAllItemAmount subtract xkcdtssr from yxkcdyffy.
         */
        yxkcyffydjtssr("yxkcyffydjtssr", "yxkcdyffy", "-xkcdtssr");

        /**
         * Row type that byKey matches against.
         */
        private String key;
        /**
         * Row types summed in order; a leading "-" marks a row to subtract.
         */
        private String[] items;

        CalcAmountEnum(String key, String... items) {
            this.key = key;
            this.items = items;
        }

        /**
         * Searches the constants one by one and returns null for types without a formula; callers
         * check for null before summing.
         */
        static CalcAmountEnum byKey(String key) {
            return Stream.of(values()).filter(e -> e.key.equals(key)).findAny().orElse(null);
        }
    }

    /**
     * 联查金额配置列
     *
     * @param entryName
     * @return
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is offered for drill-down.
        return Sets.newHashSet("amount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Builds drill-down params on the form's custom params map. Group rows with rules and all
        // non-group rows get the enum item number, or null without an entry. Rule-free group rows
        // get the type plus "_", e.g. "zjfy_", the key queryAdjustAmount reads.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        RuleAmountFieldEnum en = RuleAmountFieldEnum.byEntryAndAmountField(DEVELOP_JJKC, itemtype);
        String itemnumber = en!=null?en.getItemNumber():null;
        customParams.put("entryname", DEV_JJKC_DETAIL);
        customParams.put("entrytype", itemtype);
        customParams.put("columnType", column);
        if (LEVEL_2.contains(itemtype)) {
            Map<String, List<DynamicObject>> hasRulesMap = hasRulesMap(Long.parseLong((String) customParams.get("orgid")));
            if(hasRulesMap.get(itemtype) != null){
                customParams.put("itemnumber", itemnumber);//有规则引擎的明细联查规则引擎明细表
            }else{
                customParams.put("itemnumber", itemtype + "_");
            }
        } else {
            customParams.put("itemnumber", itemnumber);
        }
        return customParams;
    }

}
