/*
 * Fills the cells of a deduction-adjustment summary draft. calcAmount maps each row type "1" to
 * "30" to a summed column of one summary entity. Each query is narrowed by base filters built from
 * the custom parameters and, for most rows, by an item-type filter; row "31" totals the earlier
 * rows, row "14" takes the difference of two records, and rows "19" and "20" halve their sum. The
 * plugin identifies its bill through the DEDUCTADJUST enum, clears that bill for an org and period
 * in deleteData, and lists by simple class name the plugins this node depends on.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

/**
 * Relies on the inherited getBaseQfilters, getSum, getKey, dataMap and clearCurrentPeriod; only
 * the row mapping, the bill type and the dependency list are defined here.
 */
public class DeductAdjustFormPlugin extends AbstractSummaryPlugin {
    // row types summed up into row 31
    private final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25",
                    "26","27","28","29","30");
    /**
     * Returns the amount for one cell. Each case builds its own filter array from the base
     * filters, so every row is scoped the same way and only the entity, the summed column and the
     * item type differ. columnType is only passed on to getSum and getKey and is not inspected
     * here. Row types are compared as strings, so a label must match the text exactly.
     */
    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Starting at zero means any row that makes no query, such as "29" or an unknown type,
        // returns zero rather than null.
        BigDecimal result = BigDecimal.ZERO;
        // The row-specific filter is appended to this list before it becomes an array, so each
        // case queries with the base conditions plus at most one extra condition.
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        switch (rowType){
            case "1":
                // Row "1" covers two item types at once, so it uses an in filter over this list
                // rather than equals.
                List<String> itemNoList = new ArrayList<String>(10) {{
                    add("salary");
                    add("stock");
                }};
                QFilter rowTypeFilter = new QFilter("itemtype", QCP.in, itemNoList);
                baseQfilters.add(rowTypeFilter);
                result = getSum(rowType, columnType, "tccit_salary_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "2":
                // Rows "2" and "3" read the same salary summary entity as row "1", each limited to
                // a single item type.
                QFilter  insuFilter = new QFilter("itemtype", QCP.equals, "insurance");
                baseQfilters.add(insuFilter);
                result = getSum(rowType, columnType, "tccit_salary_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "3":
                QFilter  commFilter = new QFilter("itemtype", QCP.equals, "commreserve");
                baseQfilters.add(commFilter);
                result = getSum(rowType, columnType, "tccit_salary_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "4":
                QFilter  ghFilter = new QFilter("itemtype", QCP.equals, "gonghui");
                baseQfilters.add(ghFilter);
                // Rows "4" to "7" and "10" share the deduct summary entity and differ only in item
                // type.
                result = getSum(rowType, columnType, "tccit_deduct_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "5":
                QFilter  zgFilter = new QFilter("itemtype", QCP.equals, "zhigong");
                baseQfilters.add(zgFilter);
                result = getSum(rowType, columnType, "tccit_deduct_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "6":
                QFilter  yanglaoFilter = new QFilter("itemtype", QCP.equals, "yanglao");
                baseQfilters.add(yanglaoFilter);
                result = getSum(rowType, columnType, "tccit_deduct_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "7":
                QFilter  ylFilter = new QFilter("itemtype", QCP.equals, "yiliao");
                baseQfilters.add(ylFilter);
                result = getSum(rowType, columnType, "tccit_deduct_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "8":
                QFilter  tzeFilter = new QFilter("itemtype", QCP.equals, "tze");
                baseQfilters.add(tzeFilter);
                // Rows "8", "9" and "11" all filter on item type "tze" but read different summary
                // entities, summing amount instead of nstzje.
                result = getSum(rowType, columnType, "tccit_b105014_3_summary", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "9":
                QFilter  tzeFilter2 = new QFilter("itemtype", QCP.equals, "tze");
                baseQfilters.add(tzeFilter2);
                result = getSum(rowType, columnType, "tccit_edufull_summary", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "10":
                QFilter  dfFilter = new QFilter("itemtype", QCP.equals, "dangfei");
                baseQfilters.add(dfFilter);
                result = getSum(rowType, columnType, "tccit_deduct_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "11":
                QFilter  tzeFilter3 = new QFilter("itemtype", QCP.equals, "tze");
                baseQfilters.add(tzeFilter3);
                result = getSum(rowType, columnType, "tccit_qt_salary_summary", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "12":
                // Item types here and in rows "13", "17" and "22" to "28" are coded values such as
                // "004_02" or "001"; because the filter uses equals, they must match the codes
                // stored in the target entity exactly.
                QFilter  tzeFilter4 = new QFilter("itemtype", QCP.equals, "004_02");
                baseQfilters.add(tzeFilter4);
                result = getSum(rowType, columnType, "tccit_ywzdf_tz_summary", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "13":
                QFilter  tzeFilter5 = new QFilter("itemtype", QCP.equals, "005_01");
                baseQfilters.add(tzeFilter5);
                // The advertising entity is summed on its money field rather than amount.
                result = getSum(rowType, columnType, "tccit_advert_script", "sum(money) as money", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "money");
                break;
            case "14":
                // Row "14" reads the records whose name is "16" or "14" from the b105021 entity,
                // with no item-type filter.
                QFilter filter = new QFilter("name", QCP.in, new ArrayList<String>(10) {{
                    add("16");
                    add("14");
                }});
                baseQfilters.add(filter);
                // Ordering by itemno descending fixes which record comes first, so with two
                // records the subtraction takes the higher itemno minus the lower; for example
                // money 500 on the higher itemno and 200 on the lower gives 300.
                DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_b105021_sum", "money", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "itemno desc");
                // with both rows present, the second row's money is subtracted from the first
                if(1 == query.size()){
                    // With a single record its money is used as is; with zero records or more than
                    // two, neither branch runs and the result stays zero.
                    result = query.get(0).getBigDecimal("money");
                }
                if(2 == query.size()){
                    result = query.get(0).getBigDecimal("money").subtract(query.get(1).getBigDecimal("money"));
                }
                // Unlike the other rows, this one puts its result into the inherited dataMap
                // directly, under the key built from getKey(rowType, columnType).
                dataMap.put(getKey(rowType, columnType), result);
                break;
            case "15":
                // Rows "15", "16" and "18" add no item-type filter, so they sum every record
                // matching the base filters.
                result = getSum(rowType, columnType, "tccit_dg_b105020_sum", "sum(nstz) as nstz", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstz");
                break;
            case "16":
                result = getSum(rowType, columnType, "tccit_dg_b105019_sum", "sum(nstz) as nstz", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstz");
                break;
            case "17":
                QFilter  filter1 = new QFilter("itemtype", QCP.equals, "003_02");
                baseQfilters.add(filter1);
                result = getSum(rowType, columnType, "tccit_interest_summary", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "18":
                result = getSum(rowType, columnType, "tccit_zctz_expense_sum", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "19":
                // The sum is halved. Dividing by 2 always gives a terminating decimal, so the
                // one-argument divide cannot throw for lack of an exact result; an odd total keeps
                // one more decimal place, e.g. 101 becomes 50.5.
                result = getSum(rowType, columnType, "tccit_period_summary", "sum(adjustamount) as adjustamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "adjustamount").divide(new BigDecimal("2"));
                break;
            case "20":
                // Row "20" is halved the same way as row "19", from the non-insurance summary.
                result = getSum(rowType, columnType, "tccit_non_insurance_sum", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje").divide(new BigDecimal("2"));;
                break;
            case "21":
                // The item type compared here is the literal text "nstzje", matched against the
                // insurance summary's itemtype field.
                QFilter  filter2 = new QFilter("itemtype", QCP.equals, "nstzje");
                baseQfilters.add(filter2);
                result = getSum(rowType, columnType, "tccit_insurance_summary", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "22":
                // Rows "22" to "28" read the same before-tax summary entity with item types "001"
                // to "007" in order, one code per row.
                QFilter  filter3= new QFilter("itemtype", QCP.equals, "001");
                baseQfilters.add(filter3);
                result = getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "23":
                QFilter  filter4= new QFilter("itemtype", QCP.equals, "002");
                baseQfilters.add(filter4);
                result = getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            //tccit_beforetax_summary
            case "24":
                QFilter  filter23= new QFilter("itemtype", QCP.equals, "003");
                baseQfilters.add(filter23);
                result = getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "25":
                QFilter  filter5= new QFilter("itemtype", QCP.equals, "004");
                baseQfilters.add(filter5);
                result = getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "26":
                QFilter  filter6= new QFilter("itemtype", QCP.equals, "005");
                baseQfilters.add(filter6);
                result = getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "27":
                QFilter  filter27= new QFilter("itemtype", QCP.equals, "006");
                baseQfilters.add(filter27);
                result = getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "28":
                QFilter  filter28= new QFilter("itemtype", QCP.equals, "007");
                baseQfilters.add(filter28);
                result = getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "29":
                // Row "29" issues no query and keeps the initial zero.
                break;
            case "30":
                // Row "30" selects the records whose item type is "count" in the other-deduction
                // summary.
                QFilter  filter30= new QFilter("itemtype", QCP.equals, "count");
                baseQfilters.add(filter30);
                result = getSum(rowType, columnType, "tccit_deduct_other_sum", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "31":
                // Row "31" passes the list of row types "1" to "30" to the inherited getSum
                // overload that takes a row list and a column name, instead of querying an entity.
                result = getSum(ARRAY_LIST, "amount");
                break;
            // Any other row type leaves the result at zero.
            default:
                break;
        }
        return result;
    }



    /**
     * Links this plugin to the DEDUCTADJUST entry; deleteData uses the same entry's bill, so both
     * refer to one bill.
     */
    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.DEDUCTADJUST;
    }

    /**
     * Removes this draft's stored data for the org and the start-to-end period carried by the
     * engine model.
     */
    @Override
    public void deleteData(EngineModel model) {
        // The org id arrives as a string; Long.parseLong throws NumberFormatException if it is
        // null or not numeric, so the call stops before clearCurrentPeriod runs.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Clears only the bill named by DEDUCTADJUST for this org and date range.
        clearCurrentPeriod(orgid,skssqq,skssqz,DraftSummaryEnum.DEDUCTADJUST.getBill());
    }

    /**
     * Returns one entry mapping this plugin's simple class name to the simple names of the
     * seventeen plugins it depends on. Because keys and values are simple class names, renaming
     * any of these classes changes the names the map holds.
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>() {
            {
                // The map is built as an anonymous HashMap subclass with an instance initializer,
                // so each call creates a fresh map holding this single entry.
                put(DeductAdjustFormPlugin.class.getSimpleName(), Lists.newArrayList(
                        SalaryTZFormPlugin.class.getSimpleName(),
                        DeductTZFormPlugin.class.getSimpleName(),
                        EduLimitTZFormPlugin.class.getSimpleName(),
                        EduFullTZFormPlugin.class.getSimpleName(),
                        QtSalaryTZFormPlugin.class.getSimpleName(),
                        BusinessEntertainmentCostTZFormPlugin.class.getSimpleName(),
                        AdvertScriptTZFormPlugin.class.getSimpleName(),
                        XekcgyxFormPlugin.class.getSimpleName(),
                        QekcdgyxjzFormPlugin.class.getSimpleName(),
                        FgyxjzzcFormPlugin.class.getSimpleName(),
                        InterestTZFormPlugin.class.getSimpleName(),
                        AssetExpenseFormPlugin.class.getSimpleName(),
                        PeriodTZFormPlugin.class.getSimpleName(),
                        NonInsuranceTZFormPlugin.class.getSimpleName(),
                        InsuranceTZFormPlugin.class.getSimpleName(),
                        BeforeTaxDeductTZFormPlugin.class.getSimpleName(),
                        DeductOtherTZFormPlugin.class.getSimpleName()
                ));
            }
        };
    }
}
