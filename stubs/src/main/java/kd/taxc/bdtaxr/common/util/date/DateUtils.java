// Replacement of the base tax module: date helpers for tax periods (months, seasons, half years, years).
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The "last date" helpers give the last day at midnight, the way period bounds (skssqz) are
 * stored; {@link #getDayLast} and {@link #getLastDateOfYear1} give the last moment of the day,
 * for "&lt;=" bounds.
 */
public class DateUtils {
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatHMS(Date date) {
        return format(date, YYYY_MM_DD_HH_MM_SS);
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** Parses "yyyy-MM-dd" (anything after the date, such as a time, is ignored); null when blank or not a date. */
    public static Date stringToDate(String text) {
        return stringToDate(text, YYYY_MM_DD);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Parses a date with or without time ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"). */
    public static Date stringToDate2(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        if (t.length() > 10) {
            Date d = stringToDate(t, YYYY_MM_DD_HH_MM_SS);
            if (d != null) {
                return d;
            }
        }
        return t.length() == 7 ? stringToDate(t, "yyyy-MM") : stringToDate(t, YYYY_MM_DD);
    }

    /** Midnight of the given day. */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        clearTime(c);
        return c.getTime();
    }

    /** The last moment of the given day (23:59:59.999). */
    public static Date getDayLast(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = calendar(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        Calendar c = calendar(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstOfMonth(date, 0);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastOfMonth(date, 0);
    }

    public static Date getLastDateOfMonth1(Date date) {
        return lastOfMonth(date, 0);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return lastOfMonth(date, 0);
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    /** The first day of the month before the current one, formatted. */
    public static String getLastMonthFirstDateStr(String pattern) {
        return format(firstOfMonth(new Date(), -1), pattern);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstOfMonth(date, -((getMonthOfDate(date) - 1) % 3));
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastOfMonth(date, 2 - (getMonthOfDate(date) - 1) % 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstOfMonth(date, -((getMonthOfDate(date) - 1) % 6));
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastOfMonth(date, 5 - (getMonthOfDate(date) - 1) % 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstOfMonth(date, 1 - getMonthOfDate(date));
    }

    public static Date getLastDateOfYear(Date date) {
        return lastOfMonth(date, 12 - getMonthOfDate(date));
    }

    /** The last moment of the year's last day. */
    public static Date getLastDateOfYear1(Date date) {
        return getDayLast(getLastDateOfYear(date));
    }

    /**
     * The months from d1 to d2: the calendar months between them, and the last month counting when
     * d2's day of month is not before d1's (1 Apr to 30 Jun gives 3, 30 Jun to 1 Apr gives 2).
     */
    public static int getMonthDiff(Date d1, Date d2) {
        int months = Math.abs(monthOfD1MinusD2(d1, d2));
        return calendar(d2).get(Calendar.DAY_OF_MONTH) >= calendar(d1).get(Calendar.DAY_OF_MONTH) ? months + 1 : months;
    }

    /** Calendar months from d2 to d1, negative when d1 is in an earlier month. */
    public static int monthOfD1MinusD2(Date d1, Date d2) {
        return (getYearOfDate(d1) - getYearOfDate(d2)) * 12 + getMonthOfDate(d1) - getMonthOfDate(d2);
    }

    /** "month", "season", "halfyear" or "year" by the months the period spans. */
    public static String getTaxLimit(Date start, Date end) {
        int months = getMonthDiff(start, end);
        if (months == 3) {
            return "season";
        }
        if (months == 6) {
            return "halfyear";
        }
        if (months == 12) {
            return "year";
        }
        return "month";
    }

    /** The period just before [start, end] with the same number of months: its first and last day. */
    public static List<Date> getPreDate(Date start, Date end) {
        int months = getMonthDiff(start, end);
        List<Date> dates = new ArrayList<>(2);
        dates.add(firstOfMonth(start, -months));
        dates.add(lastOfMonth(end, -months));
        return dates;
    }

    /** Whether the date lies within [start, end], both included. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        return !date.before(start) && !date.after(end);
    }

    private static Date firstOfMonth(Date date, int monthsToAdd) {
        Calendar c = calendar(date);
        clearTime(c);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsToAdd);
        return c.getTime();
    }

    private static Date lastOfMonth(Date date, int monthsToAdd) {
        Calendar c = calendar(firstOfMonth(date, monthsToAdd));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
