package kd.macc.cad.business.config.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.mservice.costobject.CostObjectCollection;

/** Cost object dimensions and rules, and cost objects made from the source bills of the collection schemes. */
public final class CostObjectService {
    private CostObjectService() {
    }

    /** Each cost calculation dimension's rule text: its calc rule followed by each field and a comma. */
    public static Map<Long, String> getDimensionAndRuleMap() {
        Map<Long, String> dimensions = new HashMap<>();
        for (DynamicObject dimension : BusinessDataServiceHelper.load("cad_costcalcdimension", "id", new QFilter[0])) {
            StringBuilder rule = new StringBuilder(dimension.getString("calcrule") == null ? "" : dimension.getString("calcrule"));
            dimension.getDynamicObjectCollection("entryentity").forEach(entry -> rule.append(entry.getString("field")).append(','));
            dimensions.put(dimension.getLong("id"), rule.toString());
        }
        return dimensions;
    }

    /** Whether a rule of the grouped costing methods has a dimension other than the production order ("probill"). */
    public static boolean containNotOrderTypeRule(Long acctOrgId, Map<String, List<Long>> costCenterByRules) {
        QFilter filter = new QFilter("org", "=", acctOrgId).and("enable", "=", Boolean.TRUE);
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id", filter.toArray())) {
            if (costCenterByRules.containsKey(acctOrgId + rule.getString("biztype"))) {
                for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                    if (!"probill".equals(entry.getString("objfield"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Makes the missing cost objects of the source rows of the org's schemes whose target is the cost object. */
    public static void generateCostObject(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, Collection<Long> mftOrderEntryIds,
            String appNum, CollectReport report) {
        new CostObjectCollection().collect(acctOrgId, costCenterIds, manuOrgs, mftOrderEntryIds, appNum, report);
    }

    /** Makes the missing cost objects of the given production order lines, as generateCostObject. */
    public static void autoGenerateCostobject(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, CollectReport report, String appNum,
            Set<Long> mftOrderEntryIds) {
        generateCostObject(acctOrgId, costCenterIds, manuOrgs, mftOrderEntryIds, appNum, report);
    }
}
