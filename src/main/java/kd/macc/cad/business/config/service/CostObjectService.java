package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;

/** Cost object dimensions and rules, and cost objects made from the source bills of the collection schemes. */
public final class CostObjectService {
    private static final String COST_OBJECT = "cad_costobject";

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

    /**
     * Makes audited, unsettled cost objects from the source rows of the org's schemes whose target
     * is the cost object, one per cost center and rule key that has none yet; the rule's fields
     * take the row's values.
     */
    public static void generateCostObject(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, Collection<Long> mftOrderEntryIds,
            String appNum, CollectReport report) {
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(acctOrgId, costCenterIds);
        TransferResult transferResult = CollConfigEngine.buildEngine(acctOrgId, null, null, manuOrgs.toArray(new Long[0]),
                costCenterIds.toArray(new Long[0]), COST_OBJECT, rules, appNum).getTargetDynamicObject(report, mftOrderEntryIds, null);
        List<DynamicObject> newCostObjects = new ArrayList<>();
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configBills : transferResult.getConfigSrcAndTargetBillMap().entrySet()) {
            TreeMap<String, String> ruleMapping = new TreeMap<>(transferResult.getCollConfigRuleMappingMap().get(configBills.getKey().getLong("id")));
            Map<String, Map<String, DynamicObject>> exist = CostObjectHelper.getExistCostObjectMap(acctOrgId, costCenterIds,
                    String.join(",", ruleMapping.keySet()), null);
            for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : configBills.getValue().entrySet()) {
                DynamicObject costObject = srcAndTarget.getValue();
                String key = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcAndTarget.getKey(), ruleMapping);
                Map<String, DynamicObject> costCenterObjects = exist.computeIfAbsent(acctOrgId + costObject.getString("costcenter.id"), k -> new HashMap<>());
                if (costCenterObjects.containsKey(key)) {
                    continue;
                }
                ruleMapping.forEach((objField, srcField) -> costObject.set(objField, srcAndTarget.getKey().get(srcField)));
                costObject.set("org", acctOrgId);
                costObject.set("billstatus", "C");
                costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
                costObject.set("number", CodeRuleServiceHelper.getNumber(COST_OBJECT, costObject, String.valueOf(acctOrgId)));
                costCenterObjects.put(key, costObject);
                newCostObjects.add(costObject);
            }
        }
        SaveServiceHelper.save(newCostObjects.toArray(new DynamicObject[0]));
        report.logCheckDesc(String.format(ResManager.loadKDString("生成成本核算对象【%s】条。", "CostObjectService_0", "macc-cad-business"), newCostObjects.size()));
    }
}
