/*
 * Builds date inputs for quarterly tax-period queries. Quarter codes are turned into filters on
 * the period start and end fields skssqq and skssqz, and into lists of earlier quarters' sequence
 * numbers drawn from one static map. Period start and end strings are also turned back into a
 * quarter code. initStartAndEndDate separately derives two ranges from a run time: the last
 * complete month, season, half-year or year, and the period before that for comparison. Every
 * method is static and reads no state other than the fixed map.
 */
package kd.taxc.tccit.common.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DateRangeVo;

public class DateRangeUtils {
    public static final String QUARTER_1 = "quarter1";//一季度
    public static final String QUARTER_2 = "quarter2";//二季度
    public static final String QUARTER_3 = "quarter3";//三季度
    public static final String QUARTER_4 = "quarter4";//四季度
    /**
     * Each quarter owns two sequence numbers, from quarter1 with 1 and 2 to quarter4 with 7 and 8.
     * Both getEwblxh overloads only read these lists and append them in quarter order.
     */
    private static Map<String,List<String>> filterMap = new HashMap(){{
        put(QUARTER_1, Lists.newArrayList("1","2"));
        put(QUARTER_2, Lists.newArrayList("3","4"));
        put(QUARTER_3, Lists.newArrayList("5","6"));
        put(QUARTER_4, Lists.newArrayList("7","8"));
    }};

    /**
     * Matches rows whose period covers either the whole quarter before the given one or just that
     * quarter's last month. For example, quarter3 matches April to June of the year, or June
     * alone. For quarter1 or any other code, all four dates stay null and go into the filters as
     * null.
     */
    public static QFilter getDateQFilter(String quarter, String year) {
        Date firstDateOfSeason = null;
        Date lastDateOfSeason = null;
        Date monthStart = null;
        Date monthend = null;
        if (QUARTER_2.equals(quarter)) {
            firstDateOfSeason = DateUtils.stringToDate(year + "-01-01");
            lastDateOfSeason = DateUtils.stringToDate(year + "-03-31");
            monthStart = DateUtils.stringToDate(year + "-03-01");
            monthend = DateUtils.stringToDate(year + "-03-31");
        } else if (QUARTER_3.equals(quarter)) {
            firstDateOfSeason = DateUtils.stringToDate(year + "-04-01");
            lastDateOfSeason = DateUtils.stringToDate(year + "-06-30");
            monthStart = DateUtils.stringToDate(year + "-06-01");
            monthend = DateUtils.stringToDate(year + "-06-30");
        }else if (QUARTER_4.equals(quarter)) {
            firstDateOfSeason = DateUtils.stringToDate(year + "-07-01");
            lastDateOfSeason = DateUtils.stringToDate(year + "-09-30");
            monthStart = DateUtils.stringToDate(year + "-09-01");
            monthend = DateUtils.stringToDate(year + "-09-30");
        }
        QFilter skssqqFilter = new QFilter("skssqq", "=", firstDateOfSeason).and(new QFilter("skssqz", "=", lastDateOfSeason));
        QFilter monthFilter = new QFilter("skssqq", "=", monthStart).and(new QFilter("skssqz", "=", monthend));
        return skssqqFilter.or(monthFilter);
    }

    /**
     * 通过季度,获取之前的季度序号
     */
    public static List<String> getEwblxh(String quarter){
        // Collects the sequence numbers of every quarter before the given one, so quarter4 yields
        // 1 to 6, and quarter1 or an unknown code yields an empty list. quarter must not be null,
        // because equals is called on it.
        List<String> result = new ArrayList<>();
        if (quarter.equals(QUARTER_2)){
            result.addAll(filterMap.get(QUARTER_1));
        }
        if (quarter.equals(QUARTER_3)){
            result.addAll(filterMap.get(QUARTER_1));
            result.addAll(filterMap.get(QUARTER_2));
        }
        if (quarter.equals(QUARTER_4)){
            result.addAll(filterMap.get(QUARTER_1));
            result.addAll(filterMap.get(QUARTER_2));
            result.addAll(filterMap.get(QUARTER_3));
        }
        return result;
    }

    /**
     * 通过季度,获取之前的季度序号,和统计季度
     */
    public static List<String> getEwblxh(String quarter,String busRegistrationQuarter){
        // Only three pairs of current and registration quarter produce numbers, covering the
        // registration quarter up to the quarter before the current one. For example, quarter4
        // with quarter2 yields 3, 4, 5, 6. Any other pair, equal quarters included, yields an
        // empty list.
        List<String> result = new ArrayList<>();
        if (quarter.equals(QUARTER_3) && busRegistrationQuarter.equals(QUARTER_2)){
            result.addAll(filterMap.get(QUARTER_2));
        }
        if (quarter.equals(QUARTER_4) && busRegistrationQuarter.equals(QUARTER_3)){
            result.addAll(filterMap.get(QUARTER_3));
        }
        if (quarter.equals(QUARTER_4) && busRegistrationQuarter.equals(QUARTER_2)){
            result.addAll(filterMap.get(QUARTER_2));
            result.addAll(filterMap.get(QUARTER_3));
        }
        return result;
    }

    /**
     * 通过开始和结束，获取季度
     */
    public static String getQuarter(String skssqq, String skssqz) {
        // Both months must fall in the same calendar quarter, tested from quarter1 upward. A start
        // in month 3 with an end in month 4 matches no branch, so an empty string comes back.
        int startMonthInt = DateUtils.getMonthOfDate(DateUtils.stringToDate(skssqq));
        int endMonthInt = DateUtils.getMonthOfDate(DateUtils.stringToDate(skssqz));
        if (startMonthInt < 4 && startMonthInt > 0 && endMonthInt < 4 && endMonthInt > 0) {
            return QUARTER_1;
        }
        if (startMonthInt < 7 && startMonthInt > 3 && endMonthInt < 7 && endMonthInt > 3) {
            return QUARTER_2;
        }
        if (startMonthInt < 10 && startMonthInt > 6 && endMonthInt < 10 && endMonthInt > 6) {
            return QUARTER_3;
        }
        if (startMonthInt < 13 && startMonthInt > 9 && endMonthInt < 13 && endMonthInt > 9) {
            return QUARTER_4;
        }
        return "";
    }

    /**
     * A null taxLimit throws NullPointerException from the switch on a String. Only the end dates
     * pass through trunc.
     */
    public static DateRangeVo initStartAndEndDate(String taxLimit, Date executeTime) {
        //查询日期开始
        Date startDate;
        //查询日期结束
        Date endDate;
        //环比日期开始
        Date lastStartDate;
        //环比日期结束
        Date lastEndDate;
        //taxLimit年度-year,半年度-halfyear,季度-season,其他按月度
        switch (taxLimit) {
            case "year":
                // A run in year Y queries year Y-1. Going back six months from that year's first
                // day lands in Y-2, whose first day starts the comparison range.
                startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(executeTime, -1));
                endDate = DateUtils.trunc(DateUtils.getLastDateOfYear(startDate));
                lastStartDate = DateUtils.getFirstDateOfYear(DateUtils.addMonth(startDate, -6));
                lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfYear(lastStartDate));
                break;
            case "halfyear":
                // Going back six months from the run time reaches the previous half-year, and six
                // more months reach the half-year before it.
                startDate = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(executeTime, -6));
                endDate = DateUtils.trunc(DateUtils.getLastDateOfHalfYear(startDate));
                lastStartDate = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(startDate, -6));
                lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfHalfYear(lastStartDate));
                break;
            case "season":
                // A run in month 5 goes back to month 2, so the query season starts in month 1.
                // Three months before that is month 10 of the prior year, whose season is the
                // comparison.
                startDate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(executeTime, -3));
                endDate = DateUtils.trunc(DateUtils.getLastDateOfSeason(startDate));
                lastStartDate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(startDate, -3));
                lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfSeason(lastStartDate));
                break;
            default:
                // Any other taxLimit value uses the previous calendar month, compared with the
                // month before it.
                startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(executeTime, -1));
                endDate = DateUtils.trunc(DateUtils.getLastDateOfMonth(startDate));
                lastStartDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(startDate, -1));
                lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfMonth(lastStartDate));
                break;
        }
        return new DateRangeVo(startDate,endDate,lastStartDate,lastEndDate);
    }

}
