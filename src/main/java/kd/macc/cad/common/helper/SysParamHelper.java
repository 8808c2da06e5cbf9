package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost parameters of an accounting org and app ("cad_sysparam"). */
public final class SysParamHelper {
    private SysParamHelper() {
    }

    /**
     * The import time scope as a filter on the given date field: from the parameter's start to its
     * end date. Without a parameter the scope is not limited (the field only has to be set).
     */
    public static QFilter getImportTimeScope(Long orgId, String dateField, String appNum) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "importstart,importend",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("appnum", "=", appNum)});
        if (param == null) {
            return new QFilter(dateField, "is not null", null);
        }
        QFilter scope = new QFilter(dateField, ">=", param.getDate("importstart"));
        return scope.and(dateField, "<=", param.getDate("importend"));
    }

    /** The import scopes of the org and app, each a map of "startdate" and "enddate"; a parameter without both dates gives none. */
    public static List<Map<String, Date>> getImportScopeDate(Long orgId, String appNum) {
        List<Map<String, Date>> scopes = new ArrayList<>();
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "importstart,importend",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("appnum", "=", appNum)})) {
            if (param.getDate("importstart") != null && param.getDate("importend") != null) {
                scopes.add(Map.of("startdate", param.getDate("importstart"), "enddate", param.getDate("importend")));
            }
        }
        return scopes;
    }

    /**
     * The given cost centers by the source ranges they collect from ("importrange", comma-joined:
     * SCGD production orders, WWGD outsourcing orders, WGRK completion bills, SCRK production
     * receipts, WWGRK outsourcing receipts); a parameter without a cost center holds for all of them.
     */
    public static Map<String, List<Long>> getInnerSys(Long orgId, List<Long> costCenterIds, String appNum) {
        Map<String, List<Long>> ranges = new HashMap<>();
        QFilter filter = new QFilter("org", "=", orgId).and("appnum", "=", appNum);
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "costcenter,importrange", filter.toArray())) {
            String importRange = param.getString("importrange");
            long costCenter = param.getLong("costcenter");
            for (String range : importRange == null ? new String[0] : importRange.split(",")) {
                List<Long> rangeCostCenters = ranges.computeIfAbsent(range.trim(), k -> new ArrayList<>());
                costCenterIds.stream().filter(id -> (costCenter == 0L || costCenter == id) && !rangeCostCenters.contains(id)).forEach(rangeCostCenters::add);
            }
        }
        return ranges;
    }
}
