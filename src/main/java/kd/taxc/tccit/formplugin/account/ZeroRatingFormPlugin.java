/*
 * Builds yearly summaries of zero-rated income for one parent organization and declaration period,
 * and shows their current-year totals on the form. The Observer callback calcSummery drives calc,
 * which first deletes the period's summaries. It then loads middle-table rows for the
 * organizations that OrgGroupService returns and keeps those whose income year lies in a six-year
 * window and whose bizno is an income bill with billstatus 1. It groups them by bizno into one
 * saved summary each, with one entry row per middle row. When the form opens, registerListener
 * limits the bill list to the same parent org, period and entry years, and afterCreateNewData
 * writes three current-year totals into header fields; deleteData removes the period's summaries.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.org.OrgGroupService;

public class ZeroRatingFormPlugin extends AbstractEngine implements Observer {
    /**
     * These keys name fields on the middle rows, the summary headers and the entry rows alike, so
     * one constant both reads a middle row and writes the matching summary field.
     */
    public static final String BIZNO = "bizno";//业务单据号
    public static final String INCOME_DATE = "incomedate";//收入确认日期
    public static final String TYPE = "type";//收入类别
    public static final String FISCAL_AMOUNT = "fiscalamount";//会计收入
    public static final String ZERO_RATING_AMOUNT = "zeroratingamount";//零税率
    public static final String YEAR = "year";//年度
    public static final String INCOME_DATE_YEAR = "incomedateyear";//收入确认年
    public static final String INCOME_AMOUNT = "incomeamount";//收入实现额
    public static final String PAYAMOUNT = "payamount";//实际使用额
    public static final String EXPENSING_AMOUNT = "expensingamount";//费用化金额
    public static final String BALANCE_AMOUNT = "balanceamount";//实现额结余
    public static final String FINANCIAL_AMOUNT = "financialamount";//会计收入
    public static final String INCLUDED_TAX_AMOUNT = "includedtaxamount";//所得税费用
    public static final String ORGID = "orgid";//组织
    public static final String PARENT_ORGID = "parentorgid";//总机构
    public static final String SKSSQQ = "skssqq";//申报开始日期
    public static final String SKSSQZ = "skssqz";//申报结束日期
    /**
     * Entity that calc writes and deletes, and that both the list filter and the header totals
     * read.
     */
    private static final String SUMMARY_ENTITY_NAME = "tccit_zero_rating_summary";
    private static final String SUM_INCOME_AMOUNT = "sumincomeamount";
    private static final String SUM_PAYAMOUNT = "sumpayamount";
    private static final String SUM_INCLUDED_AMOUNT = "sumincludedamount";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);

        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // The orgid, skssqq and skssqz custom parameters arrive as strings; a missing orgid makes
        // Long.parseLong throw NumberFormatException.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(PARENT_ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        // The year comes from the period start date: for skssqq 2023-01-01 the list keeps
        // summaries whose entry rows have years up to 2023.
        int currentYear = DateUtils.getYearOfDate(skssqq);
        QFilter yearFilter = new QFilter("entryentity.year", "<=", currentYear);

        // The three filters are fixed from the parameters when the form registers, and are added
        // each time the list builds its query.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                // 添加过滤参数；
                setFilterEvent.addCustomQFilter(orgFilter);
                setFilterEvent.addCustomQFilter(dateFilter);
                setFilterEvent.addCustomQFilter(yearFilter);
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgidFilter = new QFilter(PARENT_ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        int currentYear = DateUtils.getYearOfDate(skssqq);
        // This filters on parentorgid, matching how calc stores summaries, so the totals cover
        // the same summaries the list shows.
        List<DynamicObject> list = querySummeryData(SUMMARY_ENTITY_NAME, orgidFilter, dateFilter);
        // Totals use only entry rows whose year equals the start date's year.
        setValue(list, currentYear);

    }

    /**
     * Ids are queried first and then loaded as full objects so that each summary's entryentity
     * rows are present; with no match an empty list is returned and every total becomes zero.
     */
    private List<DynamicObject> querySummeryData(String entityName, QFilter orgidFilter, QFilter dateFilter) {
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", new QFilter[]{dateFilter, orgidFilter});
        if (!CollectionUtils.isEmpty(ids)) {
            DynamicObject[] levelData = BusinessDataServiceHelper.load(ids.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(entityName));
            return Arrays.asList(levelData);
        } else {
            return new ArrayList<>();
        }
    }

    private void setValue(List<DynamicObject> list, int currentYear) {
        // Income is shown negated: current-year entries of 100 and 50 give -150, while the other
        // two totals keep their sign.
        getModel().setValue(SUM_INCOME_AMOUNT, getCurretYearSum(list, INCOME_AMOUNT, currentYear).multiply(new BigDecimal("-1")));
        getModel().setValue(SUM_PAYAMOUNT, getCurretYearSum(list, EXPENSING_AMOUNT, currentYear));
        getModel().setValue(SUM_INCLUDED_AMOUNT, getCurretYearSum(list, INCLUDED_TAX_AMOUNT, currentYear));
    }

    /**
     * Walks every entry row of every summary and adds the named field only where the row's year
     * equals the given year.
     */
    private BigDecimal getCurretYearSum(List<DynamicObject> list, String field, int year) {
        if (CollectionUtils.isEmpty(list)) {
            return BigDecimal.ZERO;
        }
        return list.stream().flatMap(s -> s.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getInt(YEAR) == year)).map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 重新计算并保存本期汇总数据
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // Clearing comes before the policy and empty checks, so a period whose policy has income9
        // false, or that has no middle rows, ends with no summaries at all.
        clearCurrentPeriod(orgid, skssqq, skssqz);

        Object policy = customParams.get("policy");
        // With no policy parameter the calculation goes ahead.
        if (policy != null && !((DynamicObject) policy).getBoolean("income9")) {
            return new DynamicObjectCollection();
        }

        DynamicObjectCollection sum = new DynamicObjectCollection();

        List<DynamicObject> middList = queryZeroRatingMidd(customParams);

        if (CollectionUtils.isEmpty(middList)) {
            // The result is discarded by calcSummery, so a null here only means nothing was saved.
            return null;
        }

        // The filter runs getEnableBizNos on the whole middle list, so a row survives only if its
        // bizno is a billno with billstatus 1 in tccit_zero_rating_inout.
        List<DynamicObject> filterList = middList.stream().filter(s -> getEnableBizNos(middList).contains(s.getString(BIZNO))).collect(Collectors.toList());

        //按biznos分组合并
        Map<String, List<DynamicObject>> groupMap = filterList.stream().collect(Collectors.groupingBy(s -> s.getString(BIZNO)));
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            // Header fields come from the group's first row only; differing values in later rows
            // of the same bizno are not kept.
            DynamicObject first = values.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_ENTITY_NAME);
            dynamicObject.set(INCOME_DATE, first.getDate(INCOME_DATE));
            dynamicObject.set(TYPE, first.getString(TYPE));
            dynamicObject.set(FISCAL_AMOUNT, first.getBigDecimal(FISCAL_AMOUNT));
            BigDecimal zeroRatingAmount = first.getBigDecimal(ZERO_RATING_AMOUNT);
            dynamicObject.set(ZERO_RATING_AMOUNT, zeroRatingAmount);
            dynamicObject.set(ORGID, first.getLong(ORGID));
            // ORGID keeps the member organization, while PARENT_ORGID holds the requested org so
            // that clearCurrentPeriod, the list filter and the totals all find this record.
            dynamicObject.set(PARENT_ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            // The income year is stored on the header separately from the per-year entry rows.
            dynamicObject.set(INCOME_DATE_YEAR, DateUtils.getYearOfDate(first.getDate(INCOME_DATE)));

            //按年折叠放入明细
            for (DynamicObject middle : values) {
                // Each middle row of the bizno becomes one entry row, in the order the grouping
                // produced.
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                DynamicObject row = entryEntity.addNew();
                int year = middle.getInt(YEAR);
                String bizNo = middle.getString(BIZNO);
                row.set(YEAR, year);
                row.set(INCOME_AMOUNT, middle.getBigDecimal(INCOME_AMOUNT));
                row.set(PAYAMOUNT, middle.getBigDecimal(PAYAMOUNT));
                row.set(EXPENSING_AMOUNT, middle.getBigDecimal(EXPENSING_AMOUNT));
                // The balance is cumulative: with a zero-rating amount of 1000 and pay amounts of
                // 300 in 2021 and 200 in 2022, the 2021 row gets 700 and the 2022 row gets 500.
                row.set(BALANCE_AMOUNT, getBalanceamount(zeroRatingAmount, year, bizNo, filterList));
                row.set(FINANCIAL_AMOUNT, middle.getBigDecimal(FINANCIAL_AMOUNT));
                row.set(INCLUDED_TAX_AMOUNT, middle.getBigDecimal(INCLUDED_TAX_AMOUNT));
            }
            sum.add(dynamicObject);
        }

        // Save runs only when at least one group was built.
        if (!CollectionUtils.isEmpty(sum)) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
        return sum;
    }

    /**
     * 返回收入单中 billstatus 为 1 的单据号
     */
    private Set<String> getEnableBizNos(List<DynamicObject> middList) {
        // Duplicate biznos in the list do not matter, because the result is a set of bill numbers.
        List<String> biznos = middList.stream().map(s -> s.getString(BIZNO)).collect(Collectors.toList());
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_zero_rating_inout", "billstatus,billno", new QFilter[]{new QFilter("billno", "in", biznos), new QFilter("billstatus", "in", "1")});
        if (CollectionUtils.isEmpty(query)) {
            // With no matching bill every middle row is dropped in calc.
            return Sets.newHashSet();
        }
        return query.stream().map(s -> s.getString("billno")).collect(Collectors.toSet());
    }

    private Object getBalanceamount(BigDecimal zeroRatingAmount, int year, String number, List<DynamicObject> list) {
        // The filter takes pay amounts of all rows of the same bizno whose year is not after this
        // year, across the whole filtered list.
        BigDecimal sumPayAmount = list.stream().filter(s -> s.getString(BIZNO).equals(number) && s.getInt(YEAR) <= year).map(s -> s.getBigDecimal(PAYAMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        return zeroRatingAmount.subtract(sumPayAmount);
    }


    private List<DynamicObject> queryZeroRatingMidd(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        // Middle rows are fetched for each organization id that OrgGroupService returns for the
        // org and period.
        List<Long> orgIds = OrgGroupService.getOrgIds(orgid, skssqq, skssqz);
        QFilter orgFilter = new QFilter(ORGID, "in", orgIds);

        String selectFields = ORGID + "," + BIZNO + "," + INCOME_DATE + "," + TYPE + "," + FISCAL_AMOUNT + "," + ZERO_RATING_AMOUNT + "," + YEAR + "," + INCOME_AMOUNT + "," + PAYAMOUNT + "," + EXPENSING_AMOUNT + "," + BALANCE_AMOUNT + "," + FINANCIAL_AMOUNT + "," + INCLUDED_TAX_AMOUNT;
        DynamicObjectCollection middList = QueryServiceHelper.query("tccit_zero_rating_middle", selectFields, new QFilter[]{orgFilter});
        int currentYear = DateUtils.getYearOfDate(skssqq);
        // The window includes both ends: for a 2023 period, income dates from 2018 through 2023
        // pass, which is six calendar years, and the check runs in memory after the query.
        int beforeFiveYear = currentYear - 5;
        return middList.stream().filter(s -> {
            int incomeDate = DateUtils.getYearOfDate(s.getDate(INCOME_DATE));
            return incomeDate <= currentYear && incomeDate >= beforeFiveYear;
        }).collect(Collectors.toList());
    }

    /**
     * Deletes by parent org and exact start and end dates, matching how calc stores each summary;
     * calc and deleteData both use it.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(PARENT_ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        DeleteServiceHelper.delete(SUMMARY_ENTITY_NAME, new QFilter[]{orgFilter, dateFilter});
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The returned collection is not used.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // The engine model supplies the same org and dates as strings, parsed the same way as the
        // form's custom parameters.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }
}
