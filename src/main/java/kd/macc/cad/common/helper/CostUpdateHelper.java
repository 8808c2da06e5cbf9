package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** What cost updates look up. */
public final class CostUpdateHelper {

    private CostUpdateHelper() {
    }

    /** The cost account that the cost type is in use under, or 0. */
    public static Long getCostAccountByCostType(Long costType) {
        QFilter filter = new QFilter("costtype", "=", costType).and("bizstatus", "=", "1");
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costaccount", new QFilter[]{filter});
        return row == null ? 0L : row.getLong("costaccount");
    }
}
