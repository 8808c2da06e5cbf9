package kd.macc.cad.common.helper;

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
}
