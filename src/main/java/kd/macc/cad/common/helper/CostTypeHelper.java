package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost types of the cost accounting of orgs ("cal_bd_costtypeorg"). */
public final class CostTypeHelper {
    private CostTypeHelper() {
    }

    /** The cost type that the cost account uses for the accounting org (and, when given, the storage org), or null. */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long acctOrgId, Long manuOrgId) {
        QFilter filter = new QFilter("calorg", "=", acctOrgId).and("costaccount", "=", costAccountId);
        if (manuOrgId != null) {
            filter.and("storageorgunit", "=", manuOrgId);
        }
        DynamicObject costTypeOrg = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", filter.toArray());
        return costTypeOrg == null ? null : costTypeOrg.getLong("costtype");
    }
}
