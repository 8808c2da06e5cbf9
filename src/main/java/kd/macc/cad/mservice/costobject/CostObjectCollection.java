package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * Runs the cost object generation: the check that production orders may be read, then for the
 * source rows of the org's schemes whose target is the cost object, one cost object per cost
 * center and rule key that has no audited one yet, numbered and named from its cost center and
 * its rule's extensions, saved after each scheme so that the later schemes find them.
 */
public class CostObjectCollection {
    private static final String COST_OBJECT = "cad_costobject";

    public CostObjectContext collect(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, Collection<Long> mftOrderEntryIds,
            String appNum, CollectReport report) {
        CostObjectContext context = new CostObjectContext();
        context.setCollectReport(report);
        BaseImportDataAction action = new BaseImportDataAction();
        action.setContext(context);
        action.execute();
        if (context.getResponseInfo().containsKey("error")) {
            return context;
        }
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(acctOrgId, costCenterIds);
        TransferResult transferResult = CollConfigEngine.buildEngine(acctOrgId, null, null, manuOrgs.toArray(new Long[0]),
                costCenterIds.toArray(new Long[0]), COST_OBJECT, rules, appNum).getTargetDynamicObject(report, mftOrderEntryIds, null);
        List<DynamicObject> newCostObjects = new ArrayList<>();
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configBills : transferResult.getConfigSrcAndTargetBillMap().entrySet()) {
            DynamicObject config = configBills.getKey();
            int made = newCostObjects.size();
            DynamicObject rule = rules.get(config.getString("costobjectrule"));
            TreeMap<String, String> ruleMapping = new TreeMap<>(transferResult.getCollConfigRuleMappingMap().get(config.getLong("id")));
            Map<String, Map<String, DynamicObject>> exist = CostObjectHelper.getExistCostObjectMap(acctOrgId, costCenterIds,
                    String.join(",", ruleMapping.keySet()), null);
            Map<String, Map<String, String>> baseDataInfoMap = action.getBaseDataInfoMap(configBills.getValue(),
                    transferResult.getCollConfigMappingMap().get(config.getLong("id")), config.getString("sourcebill.id"));
            for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : configBills.getValue().entrySet()) {
                DynamicObject srcBill = srcAndTarget.getKey();
                DynamicObject costObject = srcAndTarget.getValue();
                String key = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, ruleMapping);
                Map<String, DynamicObject> costCenterObjects = exist.computeIfAbsent(acctOrgId + costObject.getString("costcenter.id"), k -> new HashMap<>());
                if (costCenterObjects.containsKey(key)) {
                    continue;
                }
                ruleMapping.forEach((objField, srcField) -> costObject.set(objField, srcBill.get(srcField)));
                costObject.set("billstatus", "C");
                if (action.generateDimensionCostObjectBySrcBill(acctOrgId, srcBill, costObject, rule, baseDataInfoMap) != null) {
                    costCenterObjects.put(key, costObject);
                    newCostObjects.add(costObject);
                }
            }
            // Saved per scheme, so that the later schemes of the run read them as existing.
            action.save(newCostObjects.subList(made, newCostObjects.size()));
        }
        report.logCheckDesc(String.format(ResManager.loadKDString("生成成本核算对象【%s】条。", "CostObjectCollection_0", "macc-cad-mservice"), newCostObjects.size()));
        return context;
    }
}
