package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/** Dates of price bills and collected bills. */
public final class DateUtils {

    private DateUtils() {
    }

    private static Date of(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** The effect date of a bill that is valid from the start: 1900-01-01. */
    public static Date getDefaultEffectDate() {
        return of(1900, 1, 1);
    }

    /** The expiry date of a bill that never expires: 2999-12-31. */
    public static Date getDeFaultExpDate() {
        return of(2999, 12, 31);
    }

    /** The date a source bill is priced on: its book date when it has one, else its audit date. */
    public static Date getPriceDate(Date auditDate, Date bookDate) {
        return bookDate != null ? bookDate : auditDate;
    }

    public static boolean isSameYearMonth(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH);
    }
}
