/*
 * For each accounting org, runs the collection-config engine to convert source bills into planned
 * output bills. It then merges the engine's config, mapping and rule-mapping results into the
 * shared PlannedContext maps that the CU import action reads. Engine messages keyed "tip" are
 * copied into the collect report. After each org, one config of that org's result drives a
 * lookup of the org's existing planned bills for its source bill. Those bills are passed to
 * deletePlannedBillForNoSource, and the count is logged.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 将源单转换为计划产量目标单，并删除历史归集配置方案下的计划产量单据
 */
public class PlannedOutPutTransferAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(PlannedOutPutTransferAction.class);

    @Override
    protected void doExecute() {
        PlannedContext context = this.getPlannedContext();
        PlannedArgs collectionArgs = context.getPlannedArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
            context.getCollectReport().logReportDetail(ResManager.loadKDString("源单转换为目标单","PlannedOutPutTransferAction_1", "macc-cad-mservice"));
            List<Long> manuOrgs = collectionArgs.getManuOrgs();
            // An empty array, not null, is handed to the engine when no manufacturing orgs were
            // chosen.
            Long[] manuOrgIds = {};
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                manuOrgIds = manuOrgs.toArray(new Long[0]);
            }
            // The target entity is fixed to cad_plannedoutputbill; cost centers come from this
            // org's set.
            CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, null, null, manuOrgIds, costCenterIds.toArray(new Long[0]), "cad_plannedoutputbill", context.getAcctOrgObjRules(),collectionArgs.getAppNum());
            Set<Long> allCollConfigIds = new HashSet<>(10);
            // Seeded with 0L and passed both to the engine and to delHistoryCollConfigData, which
            // gets the set as the engine call leaves it.
            allCollConfigIds.add(0L);
            TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), collectionArgs.getMftOrderEntryIds(),collectionArgs.getCollectParamMap(),allCollConfigIds);
            // putAll merges into maps shared across orgs, so results from earlier orgs stay and a
            // config key already present is replaced.
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
            Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = transferResult.getConfigTransferResultMap();
            for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap.entrySet()) {
                List<Map<String, Object>> errorMsgList = configTransferResults.getValue();
                errorMsgList.forEach(err -> {
                    for (Map.Entry<String, Object>  obj: err.entrySet()) {
                        String key = obj.getKey();
                        // Only the "tip" key is logged; any other keys in the engine's result maps
                        // are ignored here.
                        if ("tip".equals(key)) {
                            context.getCollectReport().logTip(ResManager.loadKDString("提示","PlannedOutPutTransferAction_4", "macc-cad-mservice"), obj.getValue().toString());
                        }
                    }
                });
            }
            context.getCollectReport().logCheckDesc(ResManager.loadKDString("源单转换为目标单处理完成","PlannedOutPutTransferAction_3", "macc-cad-mservice"));
            DynamicObject config = null;
            // Keeps the first config of this org's result. An empty result leaves config null,
            // and then nothing is deleted.
            for (DynamicObject dyn: transferResult.getConfigSrcAndTargetBillMap().keySet()) {
                if (config == null) {
                    config = dyn;
                }
            }
            // 删除历史单据
            delHistoryCollConfigData(config, acctOrgId, new ArrayList<>(costCenterIds), collectionArgs,allCollConfigIds);
        });



    }

    /**
     * 处理历史方案对应的单据
     * 1.1 筛选出与历史方案对应的单据
     * 1.2 处理单据
     */
    private void delHistoryCollConfigData(DynamicObject config, Long acctOrgId, List<Long> costCenterIds, PlannedArgs collectionArgs, Set<Long> allCollconfigIds) {
        if (config == null) {
            return;
        }
        String sourceBillEntity = config.getString("sourcebill.id");



        // The query uses the loop's org and its cost centers. It passes no source bills, but does
        // pass the config id and the id set from the transfer step.
        List<Long> existsIds = getExistsCompletBill(acctOrgId, costCenterIds,
                collectionArgs.getManuOrgs(), collectionArgs.getMftOrderEntryIds() , sourceBillEntity, collectionArgs.getAppNum(),
                null, null, collectionArgs.getCollectParamMap(), config.getLong("id"), allCollconfigIds);
        // If nothing is found, there is nothing to group or delete and no report lines are
        // written.
        if (existsIds == null || existsIds.isEmpty()) {
            return;
        }
        // No bill-number set or mapping fields are needed for deletion, so those arguments are
        // null.
        Map<String, DynamicObject> idEntryIdCompleteMap =  groupEntryIdCompleteMap(existsIds, null, null, null);
        this.getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("历史归集配置方案是否有需要删除的单据", "PlannedOutPutTransferAction_5", "macc-cad-mservice")));
        int delNum = deletePlannedBillForNoSource(idEntryIdCompleteMap);
        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "PlannedOutPutTransferAction_6", "macc-cad-mservice"), delNum));

    }

}
