/*
 * Checks DateRangeUtils: the period before an execution date and its comparison period for each
 * period type, the quarter a date range forms, sequence numbers up to a quarter, and the filter
 * for periods preceding a quarter.
 */
package kd.taxc.tccit.common.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.business.pojo.DateRangeVo;
import standin.Store;

public class DateRangeUtilsTest {

    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    /**
     * Joins the current and comparison ranges into one string so one assert checks all four dates.
     */
    private static String range(DateRangeVo vo) {
        return day(vo.getStartDate()) + ".." + day(vo.getEndDate()) + " / " + day(vo.getLastStartDate()) + ".." + day(vo.getLastEndDate());
    }

    @Test
    public void periodBeforeExecutionAndItsComparisonPeriod() {
        Date executed = DynamicObject.toDate("2024-05-15");
        // From 2024-05-15 the last finished quarter is Q1 2024, compared with Q4 2023 rather than
        // Q1 2023.
        assertEquals("2024-01-01..2024-03-31 / 2023-10-01..2023-12-31", range(DateRangeUtils.initStartAndEndDate("season", executed)));
        assertEquals("2023-01-01..2023-12-31 / 2022-01-01..2022-12-31", range(DateRangeUtils.initStartAndEndDate("year", executed)));
        assertEquals("2023-07-01..2023-12-31 / 2023-01-01..2023-06-30", range(DateRangeUtils.initStartAndEndDate("halfyear", executed)));
        assertEquals("2024-04-01..2024-04-30 / 2024-03-01..2024-03-31", range(DateRangeUtils.initStartAndEndDate("month", executed)));
    }

    @Test
    public void quarterOfARangeAndEarlierSequenceNumbers() {
        assertEquals(DateRangeUtils.QUARTER_2, DateRangeUtils.getQuarter("2024-04-01", "2024-06-30"));
        // March to April spans two quarters, so no quarter constant is returned.
        assertEquals("", DateRangeUtils.getQuarter("2024-03-01", "2024-04-30"));
        assertEquals(Arrays.asList("1", "2", "3", "4"), DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_3));
        // Passing a second quarter shifts the numbers: Q4 with Q2 gives 3 to 6, where Q3 alone
        // gives 1 to 4.
        assertEquals(Arrays.asList("3", "4", "5", "6"), DateRangeUtils.getEwblxh(DateRangeUtils.QUARTER_4, DateRangeUtils.QUARTER_2));
    }

    @Test
    public void quarterFilterFindsThePreviousQuarterOrItsLastMonth() {
        Store.clear();
        // February is a month that ends before Q1's last month, and the Q2 row is the quarter
        // itself; the filter must reject both.
        String[][] periods = {{"2024-01-01", "2024-03-31"}, {"2024-03-01", "2024-03-31"}, {"2024-02-01", "2024-02-29"}, {"2024-04-01", "2024-06-30"}};
        for (String[] p : periods) {
            DynamicObject row = new DynamicObject(DynamicObjectType.of("tccit_test_period"));
            row.set("skssqq", DynamicObject.toDate(p[0]));
            row.set("skssqz", DynamicObject.toDate(p[1]));
            Store.save(row);
        }
        QFilter filter = DateRangeUtils.getDateQFilter(DateRangeUtils.QUARTER_2, "2024");
        List<String> found = QueryServiceHelper.query("tccit_test_period", "skssqq,skssqz", filter.toArray(), "skssqq").stream()
                .map(r -> day(r.getDate("skssqq")) + ".." + day(r.getDate("skssqz"))).collect(Collectors.toList());
        // Only the Q1 quarter and its last month match; the query sorts by skssqq, so January's
        // row comes first.
        assertEquals(Arrays.asList("2024-01-01..2024-03-31", "2024-03-01..2024-03-31"), found);
    }
}
