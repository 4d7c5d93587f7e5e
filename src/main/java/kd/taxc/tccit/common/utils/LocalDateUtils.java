package kd.taxc.tccit.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between Date and the java.time types, in the system time zone.
 */
public class LocalDateUtils {

    /**
     * Start of the given day; null gives null.
     */
    public static Date localDate2Date(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        // Midnight in the system zone, so the same LocalDate maps to different instants on servers
        // in different zones.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Null gives null, so callers can wrap the result in an Optional.
     */
    public static LocalDate date2LocalDate(Date date) {
        if (date == null) {
            return null;
        }
        // The day is taken in the system zone. An instant near midnight can fall on different days
        // in different zones.
        return date2LocalDateTime(date).toLocalDate();
    }

    public static LocalDateTime date2LocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        // Null gives null.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
