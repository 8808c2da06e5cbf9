/*
 * Finds the accounting period that holds a date: the cost account's calendar gives the period
 * type, and bd_period is searched for a period of that type enclosing the date.
 */
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Accounting periods. */
public final class PeriodHelper {

    private PeriodHelper() {
    }

    /** The period of the cost account's calendar that holds the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, Long costAccount) {
        DynamicObject account = QueryServiceHelper.queryOne("cad_costaccount", "calendar", new QFilter[]{new QFilter("id", "=", costAccount)});
        if (account == null) {
            return null;
        }
        // Both bounds are inclusive, so a date equal to a period's begin or end date still
        // matches.
        QFilter filter = new QFilter("periodtype", "=", account.getLong("calendar"))
                .and("begindate", "<=", date).and("enddate", ">=", date);
        return QueryServiceHelper.queryOne("bd_period", "id,number", new QFilter[]{filter});
    }
}
