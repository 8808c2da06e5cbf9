package kd.macc.cad.common.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

/** Bounds of the current day or month. */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The first day of the current "day" or "month" at the given time when it is midnight
     * (LocalTime.MIN), else its last day at that time; e.g. ("month", LocalTime.MAX) is the last
     * moment of this month.
     */
    public static Date getTime(String unit, LocalTime time) {
        LocalDate day = LocalDate.now();
        if ("month".equals(unit)) {
            day = LocalTime.MIN.equals(time) ? day.withDayOfMonth(1) : day.with(TemporalAdjusters.lastDayOfMonth());
        }
        return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }
}
