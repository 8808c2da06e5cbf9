package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Cost object rules ("cad_costobjectrule"): which source fields make up a cost object. */
public final class CostObjectHelper {
    private CostObjectHelper() {
    }

    /**
     * The enabled rules of an accounting org that hold for all its cost centers or for one of the
     * given ones, by rule number.
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long acctOrgId, List<Long> costCenterIds) {
        QFilter filter = new QFilter("org", "=", acctOrgId);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and(new QFilter("costcenter", "=", 0L).or("costcenter", "in", costCenterIds));
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id", new QFilter[]{filter})) {
            rules.put(rule.getString("number"), rule);
        }
        return rules;
    }
}
