package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Settings of organisations. */
public final class OrgHelper {

    private OrgHelper() {
    }

    /** Whether the accounting org costs several factories, whose storage orgs then stand for it. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enablemultifactory", new QFilter[]{new QFilter("id", "=", orgId)});
        return org != null && org.getBoolean("enablemultifactory");
    }

    /** The storage orgs whose costs the accounting org keeps ("cal_bd_costtypeorg"); this host keeps no user permissions. */
    public static List<Long> getUserHasPermStoreOrgsByAccOrg(Long acctOrgId, String entityId, String appNum) {
        List<Long> storageOrgs = new ArrayList<>();
        for (DynamicObject costTypeOrg : QueryServiceHelper.query("cal_bd_costtypeorg", "storageorgunit", new QFilter[]{new QFilter("calorg", "=", acctOrgId)})) {
            if (costTypeOrg.getLong("storageorgunit") != 0L && !storageOrgs.contains(costTypeOrg.getLong("storageorgunit"))) {
                storageOrgs.add(costTypeOrg.getLong("storageorgunit"));
            }
        }
        return storageOrgs;
    }
}
