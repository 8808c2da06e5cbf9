package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost accounts ("cad_costaccount"). */
public final class CostAccountHelper {
    private CostAccountHelper() {
    }

    /** The cost account if its actual costing has started (it has a current period): id, number as canumber, currency, currentperiod; else null. */
    public static DynamicObject getCostAccountInfo(Long costAccountId, String appNum) {
        QFilter filter = new QFilter("id", "=", costAccountId).and("currentperiod", "!=", 0L);
        return QueryServiceHelper.queryOne("cad_costaccount", "id,number as canumber,currency,currentperiod", filter.toArray());
    }
}
