package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/** What an import may use: collection by config scheme and the cost centers open to the user. */
public final class ImportServiceHelper {
    private ImportServiceHelper() {
    }

    /** Collection by config scheme is on unless background parameter "collConfigScheme" is 0. */
    public static boolean isStartCollConfigScheme() {
        return CadBgParamUtils.getScmParamForInt("collConfigScheme", 1) == 1;
    }

    /**
     * The given cost centers that the user may import into the entity: those that exist as cost
     * centers (this host keeps no data rules per user, org or entity).
     */
    public static List<Long> getCostCenterByDataRule(long userId, List<Long> orgIds, Set<Long> costCenterIds, String entityId, String appNum) {
        List<Long> enabled = new ArrayList<>();
        for (DynamicObject costCenter : QueryServiceHelper.query("cad_costcenter", "id", new QFilter[]{new QFilter("id", "in", costCenterIds)})) {
            enabled.add(costCenter.getLong("id"));
        }
        return enabled;
    }

    /**
     * The production orgs the user may collect for a demand org: the org itself when it exists
     * (this host keeps no org functions, delegations or permissions).
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(long demandOrgId, String entityId, String appNum) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("id", "=", demandOrgId)})) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
