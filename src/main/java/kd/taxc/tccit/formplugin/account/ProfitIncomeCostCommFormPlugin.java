/*
 * Holds the shared logic of a profit-statement income/cost summary grid. calc deletes the stored
 * summary rows for one organisation and tax period and, if the subclass's checkCalData allows,
 * evaluates every item type and saves one summary record per item type. calcAmount expands
 * {Q[...]} references recursively through the subclass's getCalExpression, and caches leaf amounts
 * from getAmount in dataMap for the length of one calc call. initData loads the saved rows back
 * into the entryentity grid with two-decimal amounts. A hyperlink click on a grid cell opens a
 * modal adjustment-detail dialog, passing the clicked item and column in the view's custom
 * parameters.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * @Description 利润表-收入成本部分公共插件
 */
public abstract class ProfitIncomeCostCommFormPlugin extends AbstractEngine implements HyperLinkClickListener {
    /**
     * Form id of the modal dialog that showForm opens when a grid hyperlink is clicked.
     */
    public final static String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    //当前数据缓存
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    public final static String ITEM_NO = "itemno";
    public final static String ITEM_TYPE = "itemtype";
    public final static String AMOUNT = "amount";
    /**
     * Static, so it is shared by every instance; calcAmount writes the pre-adjustment amount of
     * items 002 and 003 under keys like "originalamount_002".
     */
    public static Map<String, String> cacheLevel1Map = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes hyperLinkClick receive clicks on the entryentity grid.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reads orgid, skssqq and skssqz as strings from the view's custom parameters; a missing orgid
     * makes Long.parseLong throw NumberFormatException.
     */
    public void initData(String summaryEntryName, List<String> itemTypes) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 从上个页面拿到数据
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));

        // 根据条件查询本期实体
        QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));
        String selectFields = ITEM_TYPE + "," + AMOUNT;
        DynamicObjectCollection query =
                QueryServiceHelper.query(summaryEntryName, selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // With no saved rows for the period, the grid is left exactly as it was.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        // 清除之前初始化的历史数据(如果保存后新加了这里，还是会错乱)
        IDataModel model = this.getModel();
        // Rebuilds the grid with exactly one row per item type, filled in itemTypes order with a
        // 1-based itemno.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", itemTypes.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (String itemType : itemTypes) {
            DynamicObject data = entryentity.get(rowIndex);
            // Requires a saved row for every item type once any exist; a missing one makes get()
            // throw NoSuchElementException.
            DynamicObject object = query.stream().filter(s -> s.getString(ITEM_TYPE).equals(itemType)).findFirst().get();
            dot.getProperty(ITEM_NO).setValueFast(data, rowIndex + 1);
            dot.getProperty(ITEM_TYPE).setValueFast(data, object.getString(ITEM_TYPE));
            dot.getProperty(AMOUNT).setValueFast(data, formatData(object.getBigDecimal(AMOUNT), itemType, AMOUNT));
            rowIndex++;
        }

        // Refreshes the grid so it shows the values written directly into the rows above.
        this.getView().updateView("entryentity");
    }

    /**
     * Rounds half up to two places before formatting, so 1234.565 becomes "1234.57"; rows listed
     * by getTitles get a "<nolink>" prefix and the others get plain text.
     */
    private String formatData(BigDecimal data, String rowtype, String columnType) {
        StringBuilder link = new StringBuilder("<nolink>");
        String text = DataFormat.formatMicrometer(data.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        if (getTitles().contains(rowtype)) {
            return link.append(text).toString();
        } else {
            return text;
        }
    }

    /**
     * The period's rows are deleted before checkCalData is consulted, so a false result leaves the
     * period with no summary rows and initData then returns early.
     */
    public void calc(Map<String, Object> customParams, List<String> itemTypes, String summaryEntryName, String ruleDetailEntryName) {
        this.dataMap.clear();

        // 从上个页面拿到数据
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        // 先删除本期实体数据
        clearCurrentPeriod(orgid, skssqq, skssqz, itemTypes, summaryEntryName);

        if (checkCalData(customParams)) {
			DynamicObjectCollection sum = new DynamicObjectCollection();
            for (String itemType : itemTypes) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
                // itemno is the position in itemTypes plus one; indexOf finds the first match, so
                // duplicate item types would share a number.
                dynamicObject.set(ITEM_NO, itemTypes.indexOf(itemType) + 1);
                dynamicObject.set(ITEM_TYPE, itemType);
                // Wraps the item as "{Q[item]}" so it resolves through the same path as a
                // reference inside a formula; "001" is replaced by the value of its own formula.
                dynamicObject.set(AMOUNT, calcAmount("{Q[" + itemType + "]}", customParams, AMOUNT, ruleDetailEntryName));
                dynamicObject.set("orgid", orgid);
                dynamicObject.set("skssqq", skssqq);
                dynamicObject.set("skssqz", skssqz);
				sum.add(dynamicObject);
            }
			// All records of the period are saved in a single call after the loop.
			SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes summary rows that match the organisation, the exact start and end dates and the
     * given item types; calc and subclass cleanup both use it.
     */
    protected void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, List<String> itemTypes, String summaryEntryName) {
        // 根据条件删除本期实体
        QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(summaryEntryName, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * 公式套计算出结果
     *
     * @param calExpression
     * @param customParams
     * @param columnType
     * @return
     */
    private String calcAmount(String calExpression, Map<String, Object> customParams, String columnType, String ruleDetailEntryName) {
        // 提取公式中的数据项
        List<String> expList = ParseUtils.parseformula(calExpression);
        // Each token has the form "{Q[item]}"; stripping the wrapper gives the item number used
        // for the formula lookup and the cache key.
        for (String exp : expList) {
            String currentRowType = exp.replace("{Q[", "").replace("]}", "");
            String key = getKey(currentRowType, columnType);
            // An item with its own formula is evaluated recursively and its result substituted as
            // text; leaf items come from dataMap or getAmount.
            if (getCalExpression(currentRowType, customParams) != null) {
                //当前数据项还有计算公式则递归计算
                String amount = calcAmount(getCalExpression(currentRowType, customParams), customParams, columnType, ruleDetailEntryName);
                // Items 002 and 003 add adjustamount from the first matching adjustment-detail
                // row, so a formula sum of 100 with an adjustment of 5 substitutes 105.
                if ("003".equals(currentRowType) || "002".equals(currentRowType)) {
                    //++++++++++如果当前项关联了调增调减项，则需加上调增调减值+++++++++++++++++
                    ProfitIncomeCostCommFormPlugin.cacheLevel1Map.put("originalamount_" + currentRowType, amount);
                    DynamicObjectCollection results = this.getSDTZOriginalAmount(customParams, currentRowType, getEntrytype(customParams));
                    if (results.size() > 0) {
                        DynamicObject itemObj = results.get(0);
                        BigDecimal adjustamount = itemObj.getBigDecimal("adjustamount");
                        BigDecimal itemAmount = new BigDecimal(amount).add(adjustamount);
                        amount = itemAmount.toString();
                    }
                }
                // String.replace substitutes every occurrence, so a token that repeats is replaced
                // in one pass.
                calExpression = calExpression.replace(exp, amount);
            } else {
                if (dataMap.get(key) == null) {
                    BigDecimal amount = getAmount(customParams, columnType, currentRowType, ruleDetailEntryName);
                    dataMap.put(key, amount);
                }
                calExpression = calExpression.replace(exp, dataMap.get(key).toPlainString());
            }
        }

        // Once every token is replaced the expression is numeric text; CalculateService evaluates
        // it and the string is stored as the record's amount.
        return CalculateService.calculate(calExpression);
    }

    /**
     * Matches adjustment details by organisation, period and entry type, with itemnumber equal
     * either to the item or to the item plus "_", for example "002" or "002_".
     */
    protected DynamicObjectCollection getSDTZOriginalAmount(Map<String, Object> customParams, String itemnumber, String entrytype) {
        List<QFilter> qFilters = new ArrayList<QFilter>(8);
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        qFilters.add(new QFilter("org", QCP.equals, Long.parseLong((String)orgid)));
        qFilters.add(new QFilter("skssqq", QCP.equals, skssqq));
        qFilters.add(new QFilter("skssqz", QCP.equals, skssqz));
        qFilters.add(new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_")));
        qFilters.add(new QFilter("entrytype", QCP.equals, entrytype));
        DynamicObjectCollection results = QueryServiceHelper.query("tccit_adjust_detail", "id,amount,totalamount,adjustamount", qFilters.toArray(new QFilter[qFilters.size()]));
        return results;
    }

    protected BigDecimal getAmount(Map<String, Object> customParams, String columnType, String rowType, String ruleDetailEntryName) {
        // 110项不一定是公式,可能是直接填报的,但是直接填报的如果有自动匹配模式,也需要根据110再匹配
        String itemnumber = ("tccit_dg_a100000_1_det".equals(ruleDetailEntryName) && "002".equals(rowType)) ? "110" : rowType;
        return getCellAmount(customParams, columnType, getEntrytype(customParams), rowType, itemnumber, null, ruleDetailEntryName);
    }

    /**
     * Builds the dataMap key, for example "002&amount".
     */
    private static String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    /**
     * 超链接
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Finds the grid from the clicked control's key and reads the itemtype of the model's
        // current row.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String formId = itemsEntity.getView().getFormShowParameter().getFormId();
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isExists110Rules = (Boolean)customParams.getOrDefault("isExists110Rules", Boolean.FALSE);
        // Mirrors the 110 mapping of getAmount for the tccit_dg_a100000_1_list form, but only when
        // isExists110Rules is true.
        itemtype = "tccit_dg_a100000_1_list".equals(formId) && "002".equals(itemtype) && isExists110Rules ? "110" : itemtype;
        // Writes into the view's own parameter map, which is then handed to the dialog unchanged.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("itemnumber", itemtype);
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the form modally in ADDNEW status, carrying the given parameters.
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
     * 获取计算公式
     *
     * @param rowType
     * @return
     */
    public abstract String getCalExpression(String rowType, Map<String, Object> customParams);

    /**
     * Item types whose amounts come from a formula; formatData prefixes these rows with
     * "<nolink>".
     */
    public abstract Set<String> getTitles();

    /**
     * Decides whether calc rebuilds the summary after deleting it.
     */
    public abstract boolean checkCalData(Map<String, Object> customParams);

    /**
     * Entry type used both for the adjustment-detail query and for getCellAmount.
     */
    public abstract String getEntrytype(Map<String, Object> customParams);
}
