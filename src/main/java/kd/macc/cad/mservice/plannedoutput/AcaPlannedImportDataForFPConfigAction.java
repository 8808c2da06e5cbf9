/*
 * Collects planned output for batch-method cost centers, driven by collection configuration
 * schemes rather than a fixed range. For each accounting organisation with batch cost centers, it
 * walks every configuration in the context's config-to-source-bill map and keeps only the
 * batch-method ones that have a cost calculation dimension. For each of those it loads existing
 * cost objects and existing completion bills, generates planned bills from the source bills, and
 * then deletes bills through the map of existing completion entries. The shared PlannedContext
 * supplies all the configuration maps and the collect report, which gets a detail line and a count
 * at each step.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaPlannedImportDataForFPConfigAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(AcaPlannedImportDataForFPConfigAction.class);

    @Override
    protected void doExecute() {
        PlannedContext plannedContext= this.getPlannedContext();
        Map<Long, Set<Long>> acctOrgCostCentersMap = plannedContext.getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = this.getPlannedContext().getPlannedArgs();
        // Outer keys are configuration objects, and each inner map pairs a source bill with its
        // target bill. Only the source-bill keys are counted and listed here; the whole inner map
        // is passed on to bill generation.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getPlannedContext().getConfigSrcAndTargetBillsMap();
        // Keyed by cost calculation dimension id; the two mapping maps below are keyed by
        // configuration id.
        Map<Long, String> dimensionAndRuleMap = this.getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = this.getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getPlannedContext().getCollConfigRuleMappingMap();
        // Every configuration is visited again for each organisation, so a configuration's work
        // runs once for each organisation that has batch cost centers.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // 核算成本中心匹配的计量模式为分批法
            String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> acctOrgFPCostCenters = this.getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgFPCostCenters)) {
                logger.info("核算组织:{},没有分批法下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }

            this.getPlannedContext().getCollectReport().setFpCostCenters(acctOrgFPCostCenters);

            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                String calmethod = config.getString("calmethod");
                /**
                 * 只处理计量模式为分批法的单据
                 */
                if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(calmethod)) {
                    // Non-batch configurations are skipped before any progress update or report
                    // entry is written for them.
                    continue;
                }
                refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "AcaPlannedImportDataForFPConfigAction_15", "macc-cad-mservice", new Object[] {}),
                        config.getString("number")), 1, 0, true);

                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "AcaPlannedImportDataForFPConfigAction_16", "macc-cad-mservice", new Object[] {}),
                        config.getString("number")), 3, 0, false);
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                this.getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaPlannedImportDataForFPConfigAction_25", "macc-cad-mservice", new Object[] {}), sourcebillName));
                this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "AcaPlannedImportDataForFPConfigAction_26", "macc-cad-mservice", new Object[] {}), sourcebillName, srcBills.size()));

                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A configuration with no dimension rule is reported as a tip and skipped, so
                // nothing is queried, generated or deleted for it.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    this.getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForFPConfigAction_4", "macc-cad-mservice", new Object[] {}),
                            String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "AcaPlannedImportDataForFPConfigAction_14", "macc-cad-mservice", new Object[] {}), config.getString("number")));
                    continue;
                }

                // A TreeMap keeps the rule keys sorted, so the comma-joined field list below comes
                // out in sorted order; for example, keys b and a give "a,b". With no rule mapping
                // the map stays empty.
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
                if (collConfigRuleMappingMap.get(config.getLong("id")) != null) {
                    configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                }
                // 核算对象
                Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
                // Existing cost objects are queried only when there are rule fields; otherwise an
                // empty map is passed to bill generation.
                if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                    String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgFPCostCenters, costObjectFields, plannedArgs.getAppNum());
                }

                // This map's keySet is read in the grouping call below without a null check, so
                // each batch configuration that reaches here is expected to have a mapping entry.
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // Starts empty and is passed to both the grouping call and bill generation, so the
                // two calls share one instance.
                Set<String> existBillNos = new HashSet<>(200);
                // Existing completion bills are looked up for this source bill and configuration
                // id, limited to the organisation's batch cost centers, the manufacturing orgs and
                // the collect parameters from the args.
                List<Long> existsCompletionIds = this.getExistsCompletBill(accountOrgId, acctOrgFPCostCenters, plannedArgs.getManuOrgs(), null, sourceBill, plannedArgs.getAppNum(),
                        null, null, plannedArgs.getCollectParamMap(), config.getLong("id"), null);
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos, configMappingMap.keySet(), null);

                this.getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "AcaPlannedImportDataForFPConfigAction_18", "macc-cad-mservice", new Object[] {}), config.getString("number")));
                List<DynamicObject> plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgFPCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, existBillNos, sourceBill, plannedArgs.getAppNum());
                this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "AcaPlannedImportDataForFPConfigAction_19", "macc-cad-mservice", new Object[] {}), plannedBillBySrcBill.size()));
                this.getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据", "AcaPlannedImportDataForFPConfigAction_20", "macc-cad-mservice", new Object[] {}), config.getString("number")));
                // Runs after generation and receives the same idEntryIdCompleteMap that generation
                // was given; the returned count is reported as deleted bills.
                int delNum = deletePlannedBillForNoSource(idEntryIdCompleteMap);
                this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "AcaPlannedImportDataForFPConfigAction_21", "macc-cad-mservice", new Object[] {}), delNum));
                this.getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "AcaPlannedImportDataForFPConfigAction_22", "macc-cad-mservice", new Object[] {}), config.getString("number")));

                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "AcaPlannedImportDataForFPConfigAction_23", "macc-cad-mservice", new Object[] {}),
                        config.getString("number")), 5, 0, true);
                // Sums up the configuration with both the generated count and the deleted count in
                // one report line.
                this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。", "AcaPlannedImportDataForFPConfigAction_27", "macc-cad-mservice", new Object[] {}), plannedBillBySrcBill.size(), delNum));
            }
        });

        // Runs once after all organisations and configurations have been handled.
        refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "AcaPlannedImportDataForFPConfigAction_13", "macc-cad-mservice", new Object[] {}), 19, 0, false);
    }
}
