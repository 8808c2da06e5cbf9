package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Allocation standards of shared materials ("cad_matallocstd"): the cost driver by which a
 * material used by several products is allocated, set per manufacturing org, cost center,
 * material, material version and auxiliary property, 0 standing for any.
 */
public final class MatAllocDataHelper {
    private MatAllocDataHelper() {
    }

    /** The org's standards, cost driver by "manuorg@costcenter@material@matversion@auxpty@0"; the app is not read. */
    public static Map<String, Long> getMatAllocStdMap(Long acctOrgId, String appNum) {
        Map<String, Long> standards = new HashMap<>();
        for (DynamicObject std : QueryServiceHelper.query("cad_matallocstd", "manuorg,costcenter,material,matversion,auxpty,costdriver",
                new QFilter("org", "=", acctOrgId).toArray())) {
            standards.put(key(std.getLong("manuorg"), std.getLong("costcenter"), std.getLong("material"), std.getLong("matversion"),
                    std.getLong("auxpty"), 0L), std.getLong("costdriver"));
        }
        return standards;
    }

    /**
     * The cost driver of the most specific standard that holds: the exact one, then without
     * auxiliary property, without version, without material, then for any cost center; null when none.
     */
    public static Long getMatAllocStdCostDriver(Long acctOrgId, Long manuOrg, Long costCenter, Long material, Long matVersion, Long auxpty,
            Long other, Map<String, Long> matAllocStdMap) {
        String[] keys = {key(manuOrg, costCenter, material, matVersion, auxpty, other), key(manuOrg, costCenter, material, matVersion, 0L, other),
            key(manuOrg, costCenter, material, 0L, 0L, other), key(manuOrg, costCenter, 0L, 0L, 0L, other), key(manuOrg, 0L, 0L, 0L, 0L, other)};
        for (String key : keys) {
            if (matAllocStdMap.containsKey(key)) {
                return matAllocStdMap.get(key);
            }
        }
        return null;
    }

    private static String key(Long manuOrg, Long costCenter, Long material, Long matVersion, Long auxpty, Long other) {
        return manuOrg + "@" + costCenter + "@" + material + "@" + matVersion + "@" + auxpty + "@" + other;
    }
}
