/*
 * Collects completion output for the batch-method cost centers of each accounting org, and the
 * class is marked deprecated. doExecute reads the org-to-cost-center map, the per-org-and-method
 * cost center lists, the manufacturing orgs and the app number from the shared completion context.
 * For each org that has batch cost centers, it loads existing completion bills of both the
 * complete and complete-back types and passes them, grouped by type, to getBatchSourceBills. That
 * method looks up the configured bill ranges, reads the production in/return source bills,
 * generates completion data from them and deletes completion bills left without a source.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分批法逻辑
 */
@Deprecated
public class AcaCompletionImportDataForFPAction extends AbstractCompletionAction {
    private Log logger = LogFactory.getLog(AcaCompletionImportDataForFPAction.class);

    /**
     * Runs once per accounting org. An org with no batch cost centers is only logged and skipped,
     * so an empty org map produces no work and no report entries.
     */
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();

        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();

        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();

        String appNum = getCompletionContext().getCompletionArgs().getAppNum();

        //分批法数据 按核算组织处理
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The list is keyed by the org id as text followed by the BIZTYPE_SO value, so org
            // 1001 is looked up under "1001" with that value appended.
            List<Long> batchCostCenters = orgMethodCostCenters
                    .get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_SO.getValue()));
            if (CadEmptyUtils.isEmpty(batchCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到分批法成本中心", org, costCenters.size());
                return;
            }
            getCompletionContext().getCollectReport().logReportDetail(
                    ResManager.loadKDString("获取分批法成本中心", "AcaCompletionImportDataForFPAction_0", "macc-cad-mservice", new Object[0]));
            getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
            getCompletionContext().getCollectReport()
                    .logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心【%s】个。", "AcaCompletionImportDataForFPAction_9",
                            "macc-cad-mservice", new Object[0]), batchCostCenters.size()));
            this.refreshProgress(ResManager.loadKDString("正在处理分批法的数据...", "AcaCompletionImportDataForFPAction_2", "macc-cad-mservice", new Object[0]),
                    1, 0, true);
            // Both the complete and complete-back ranges are queried here. The grouped result goes
            // into getBatchSourceBills, which later groups entries over those same two types.
            List<Long> existsCompletionIds = getExistsCompletion(org, batchCostCenters,
                    manuOrgs, new String[]{"PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"}, appNum);
            Map<String, List<DynamicObject>> typeSourceBillsMap = getTypeSourceBillsCompletionMap(existsCompletionIds);
            getBatchSourceBills(org, batchCostCenters, manuOrgs, typeSourceBillsMap, appNum);
        });
    }

    //分批法完工产量归集：处理生产入/退库单
    private void getBatchSourceBills(Long accountOrg, List<Long> batchCostCenters, List<Long> manuOrgs,
                                     Map<String, List<DynamicObject>> typeSourceBillsMap, String appNum) {
        //单据范围及对应的成本中心
        Map<String, List<Long>> rangeCcsMap = getInnerSys(accountOrg, batchCostCenters, appNum);
        // With no configured bill range, the method records a REMIND status and reports the batch
        // step as finished. It then returns before reading source bills or deleting anything.
        if ((rangeCcsMap == null) || (rangeCcsMap.size() == 0)) {
            getCompletionContext().getCollectReport()
                    .logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未获取到完工产量归集单据范围，分批法完工产量归集结束",
                            "AcaCompletionImportDataForFPAction_3", "macc-cad-mservice", new Object[0]));
            logger.info("核算组织{}，成本中心{}，未设置成本归集参数", accountOrg, batchCostCenters);
            this.refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "AcaCompletionImportDataForFPAction_4", "macc-cad-mservice", new Object[0]),
                    13, 0, false);
            return;
        }
        // Only the PRODUCTCOMPELETE range is iterated. Complete-back entries are covered by the
        // grouping over both types below, not by a range of their own.
        for (String range : new String[]{"PRODUCTCOMPELETE"}) {
            switch (range) {
                case "PRODUCTCOMPELETE":
                    // The parameter is replaced by the cost centers mapped to this range, so every
                    // later call in this branch works on that list. A range with no cost centers
                    // is skipped.
                    batchCostCenters = rangeCcsMap.get(range);
                    if ((batchCostCenters == null) || (batchCostCenters.isEmpty())) {
                        continue;
                    }
                    logger.info("分批法-完工产量归集开始。");
                    //完工入库单   -退库单
                    Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap,
                            Arrays.asList(new String[]{"PRODUCTCOMPELETE",
                                    "PRODUCTCOMPELETEBACK"}));
                    //执行入库或退库数据查询
                    this.refreshProgress(ResManager.loadKDString("分批法的数据处理中，正在处理生产入/退库单",
                            "AcaCompletionImportDataForFPAction_5", "macc-cad-mservice", new Object[0]),
                            1, 0, true);
                    getCompletionContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("分批法-获取生入/退库单", "AcaCompletionImportDataForFPAction_6", "macc-cad-mservice", new Object[0]));
                    DynamicObject[] scrkSourceBills = getScrkSourceBill(accountOrg, batchCostCenters, manuOrgs,
                            appNum);

                    // A null result is reported as zero bills.
                    getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分批法-获取到生入/退库单【%s】条。",
                            "AcaCompletionImportDataForFPAction_10", "macc-cad-mservice", new Object[0]),
                            scrkSourceBills == null ? 0 : scrkSourceBills.length));
                    // Generation receives the shared idEntryIdCompleteMap, and deletion runs
                    // afterwards on that same map. Reversing the two calls would run the deletion
                    // before generation has used the map.
                    generateScrkCompletion(accountOrg, batchCostCenters, scrkSourceBills, idEntryIdCompleteMap, appNum, true);
                    deleteFactnedBillForNoSource(idEntryIdCompleteMap);
                    this.refreshProgress(ResManager.loadKDString("分批法的数据处理中，生产入/退库单处理完成", "AcaCompletionImportDataForFPAction_8",
                            "macc-cad-mservice", new Object[0]), 1, 0, true);
                    logger.info("分批法-完工产量归集结束。");
                    break;
                default:
                    break;
            }
        }
        // Reached after the range loop, so the finished progress step is issued on this path as
        // well as on the early return above.
        this.refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "AcaCompletionImportDataForFPAction_4", "macc-cad-mservice", new Object[0]),
                13, 0, false);
    }
}
