/*
 * Collects completion output for the product-method (BIZTYPE_PZ) cost centers of each accounting
 * org, driven by collect configuration schemes. For each org with such cost centers, it queries
 * outsource prices once. It then walks every scheme in the context's config-to-bills map whose
 * calmethod matches. For each scheme it resolves the cost calc dimension, builds a sorted rule
 * field list, loads existing cost objects and completion bills, generates completion bills from
 * the scheme's source bills and deletes those left without a source. Each scheme is saved
 * immediately through CompletionSaveAction on the shared context, whose pending lists are then
 * cleared before the next scheme.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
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

/**
 * 品种法执行逻辑
 */
public class AcaCompletionImportDataForPZConfigAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(AcaCompletionImportDataForPZConfigAction.class);

    /**
     * Every lookup map is read from the shared context once, before the org loop. All orgs and
     * schemes reuse them, so they must be filled before this runs.
     */
    @Override
    protected void doExecute() {
        CompletionContext completionContext = getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        Map<String, Object> collectParamMap = completionArgs.getCollectParamMap();
        //核算组织对应的成本中心集合

        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();

        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();

        // Keys are collect config records. Each value maps the scheme's valid source bills to
        // their target bills, and only its key set is used below.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap =
                completionContext.getConfigSrcAndTargetBillsMap();

        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();

        Map<Long, Map<String, String>> collConfigMappingMap =
                completionContext.getCollConfigMappingMap();

        Map<Long, Map<String, String>> collConfigRuleMappingMap =
                completionContext.getCollConfigRuleMappingMap();
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The key is the org id as text followed by the BIZTYPE_PZ value, so org 1001 is
            // looked up under "1001" with that value appended.
            List<Long> batchCostCenters = orgMethodCostCenters
                    .get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_PZ.getValue()));
            // Orgs without product-method cost centers are skipped before the outsource price
            // query, so no price lookup is made for them.
            if (CadEmptyUtils.isEmpty(batchCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到品种法成本中心", org, costCenters.size());
                return;
            }
            //委外价格 查询
            Map<Long, String> outSourcePrice = getOutSourcePrice(org, completionArgs.getAppNum());

            getCompletionContext().getCollectReport().logReportDetail(
                    ResManager.loadKDString("获取品种法成本中心", "AcaCompletionImportDataForPZConfigAction_0",
                            "macc-cad-mservice", new Object[0]));
            getCompletionContext().getCollectReport().setPzCostCenters(batchCostCenters);
            getCompletionContext().getCollectReport()
                    .logCheckDesc(String.format(ResManager.loadKDString("获取到品种法成本中心【%s】个。",
                            "AcaCompletionImportDataForPZConfigAction_18", "macc-cad-mservice",
                            new Object[0]), batchCostCenters.size()));

            // 进度条提示
            this.refreshProgress(ResManager.loadKDString("正在处理品种法的数据...",
                            "AcaCompletionImportDataForPZConfigAction_2", "macc-cad-mservice",
                            new Object[0]), 1, 0,
                    true);
            getCompletionContext().getCollectReport().setPzCostCenters(batchCostCenters);
            // 处理品种法部分
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                    .entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // 源单获取
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");

                // Only schemes whose calmethod equals the BIZTYPE_PZ value are processed. The rest
                // are skipped before any progress or report entry for them.
                if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                //设置进度条 处理当前配置方案数据
                this.refreshProgress(String.format(
                        ResManager.loadKDString("正在处理归集配置方案【%s】的数据...",
                                "AcaCompletionImportDataForPZConfigAction_19",
                                "macc-cad-mservice", new Object[0]), config.getString("number")),
                        1, 0, true);
                this.refreshProgress(String.format(
                        ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
                                "AcaCompletionImportDataForPZConfigAction_20",
                                "macc-cad-mservice", new Object[0]), config.getString("number")),
                        3, 0, false);
                //源单及目标单据
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap =
                        configSrcAndTargetBill.getValue();
                //源单有效单据集合
                List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("查询%s",
                                "AcaCompletionImportDataForPZConfigAction_29", "macc-cad-mservice",
                                new Object[0]), sourcebillName));
                // sourceBills is used only for this count of the scheme's valid source bills.
                getCompletionContext().getCollectReport().logCheckDesc(String.format(
                        ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
                                "AcaCompletionImportDataForPZConfigAction_30",
                                "macc-cad-mservice", new Object[0]), sourcebillName,
                        sourceBills.size()));
                //获取成本计算对象维度
                long costcalcdimension = config.getLong("costcalcdimension.id");
                //根据维度id 获取规则
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // The dimension text is used only for this check. A scheme whose cost calc
                // dimension has no rule ends with a tip, and no completion, deletion or save
                // happens for it.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCompletionContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示",
                                    "AcaCompletionImportDataForPZConfigAction_7",
                                    "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                    "AcaCompletionImportDataForPZConfigAction_17",
                                    "macc-cad-mservice", new Object[0]), config.getString("number")));
                    continue;
                }
                //配置方案有效的规则映射
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(
                        collConfigRuleMappingMap.get(config.getLong("id")));

                // 规则字段 成本核算对象表计算对象维度字段
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());

                // 成本核算对象
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper
                        .getExistCostObjectMap(org, batchCostCenters, costObjectFields,
                                completionArgs.getAppNum());

                // 配置方案的字段映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong(
                        "id"));

                //已处理的单据编号
                Set<String> existBillNos = new HashSet<>(200);
                // existBillNos, created empty just above, is passed to both
                // groupEntryIdCompleteMap and generateMaterialCompletion, so the two share one set
                // of bill numbers per scheme.
                List<Long> existsCompletionIds =
                        getExistsCompletBill(org, batchCostCenters, completionArgs.getManuOrgs(),
                                sourcebill, completionArgs.getAppNum(), collectParamMap,
                                config.getLong("id"), null);
                //已存在的完工单按分录分组
                Map<String, DynamicObject> idEntryIdCompleteMap =
                        groupEntryIdCompleteMap(existsCompletionIds, existBillNos,
                                configMappingMap.keySet());
                getCompletionContext().getCollectReport().logReportDetail(String.format(
                        ResManager.loadKDString("归集配置方案【%s】,处理源单",
                                "AcaCompletionImportDataForPZConfigAction_22",
                                "macc-cad-mservice", new Object[0]), config.getString("number")));
                // configRuleMappingMap is a TreeMap, so costObjectFields joins its keys in
                // ascending order: keys "b" and "a" give "a,b". The existing cost objects were
                // queried with that field list, and outSourcePrice comes from the single per-org
                // query.
                List<DynamicObject> factnedBills =
                        generateMaterialCompletion(org, batchCostCenters, srcAndTargetBillsMap,
                                existCostObjectMap, configRuleMappingMap, configMappingMap,
                                idEntryIdCompleteMap, outSourcePrice, existBillNos, sourcebill,
                                completionArgs.getAppNum());
                getCompletionContext().getCollectReport().logCheckDesc(String.format(
                        String.format(ResManager.loadKDString("归集数据【%s】条。",
                                        "AcaCompletionImportDataForPZConfigAction_23",
                                        "macc-cad-mservice", new Object[0]),
                                factnedBills.size()), config.getString("number"),
                        factnedBills.size()));

                getCompletionContext().getCollectReport()
                        .logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
                                "AcaCompletionImportDataForPZConfigAction_24", "macc-cad-mservice",
                                new Object[0]), config.getString("number")));
                // Deletion runs after generation on the same idEntryIdCompleteMap, so it works on
                // the map as generation leaves it. Its count feeds both report lines below.
                int delNum = deleteFactnedBillForNoSource(idEntryIdCompleteMap);
                getCompletionContext().getCollectReport().logCheckDesc(String.format(
                        ResManager.loadKDString("删除单据【%s】条", "AcaCompletionImportDataForPZConfigAction_25", "macc-cad-mservice",
                                new Object[0]), delNum));
                // Each scheme is saved as soon as it is processed, using a save action bound to
                // this same context, rather than once after all schemes.
                CompletionSaveAction completionSaveAction=new CompletionSaveAction();
                completionSaveAction.setContext(getCompletionContext());
                completionSaveAction.execute();
                // The save action shares this context, so its pending lists are cleared here.
                // Without this, the next scheme or org would start with this scheme's entries
                // still in them.
                getCompletionContext().getFactnedBills().clear();
                getCompletionContext().getDelFactnedBills().clear();
                getCompletionContext().getWwCompletions().clear();
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "AcaCompletionImportDataForPZConfigAction_26", "macc-cad-mservice",
                        new Object[0]), config.getString("number")));
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成",
                        "AcaCompletionImportDataForPZConfigAction_27", "macc-cad-mservice",
                        new Object[0]), config.getString("number")), 5, 0, true);
                // This summary line repeats both counts in a single report entry.
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager
                        .loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。", "AcaCompletionImportDataForPZConfigAction_31", "macc-cad-mservice",
                                new Object[0]), factnedBills.size(), delNum));
                //当前配置方案完成
            }
        });
        // Placed outside the org loop, so the finished step is issued once even when the org map
        // is empty or no org has product-method cost centers.
        this.refreshProgress(ResManager.loadKDString("品种法的数据处理完成",
                "AcaCompletionImportDataForPZConfigAction_16", "macc-cad-mservice", new Object[0]),
                13, 0, false);
    }
}
