/*
 * Runs the source-to-target conversion step of completion collection for each accounting org and
 * its cost centers held in acctOrgCostCentersMap, which CompletionConditionAction fills; when that
 * map is empty the step does nothing. For each org it builds a CollConfigEngine for
 * cad_factnedoutputbill, converts the source bills, and merges the source/target bill, config
 * mapping and rule mapping maps into the context. Tips returned by the conversion are written to
 * the collect report. It then finds bills left by earlier collection config schemes and deletes
 * them through the inherited helpers.
 */
package kd.macc.cad.mservice.factedoutput;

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
 * 完工汇报单--源单转换为目标单
 *
 */
public class CompeletionTransferAction extends AbstractCompletionAction {
    private static final Log logger = LogFactory.getLog(CompeletionTransferAction.class);

    @Override
    protected void doExecute() {
        CompletionContext context = this.getCompletionContext();
        CompletionArgs collectionArgs = context.getCompletionArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();

        // One pass per accounting org; the report detail line is logged once for each org.
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
            context.getCollectReport().logReportDetail(ResManager.loadKDString("源单转换为目标单", "CompeletionTransferAction_1", "macc-cad-mservice"));
            List<Long> manuOrgs = collectionArgs.getManuOrgs();
            // An empty array, not null, is used when no manufacturing orgs were passed, so the
            // engine is given an array in both cases.
            Long[] manuOrgIds= new Long[0];
            if(!CadEmptyUtils.isEmpty(manuOrgs)){
                manuOrgIds = manuOrgs.toArray(new Long[0]);
            }
            CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, null, null,
                    manuOrgIds, costCenterIds.toArray(new Long[0]),"cad_factnedoutputbill",
                    context.getRulesMap(), collectionArgs.getAppNum());

            // Starts empty and is given to the engine call; the same set is later passed on to
            // getExistsCompletBill during the history cleanup.
            Set<Long> allCollConfigIds = new HashSet<>(10);
            TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(),
                    collectionArgs.getMftOrderEntryIds(), collectionArgs.getCollectParamMap(), allCollConfigIds);
            // putAll lets the context maps accumulate over all orgs, and an entry with a key
            // already present from an earlier org is overwritten.
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());

            Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap= transferResult.getConfigTransferResultMap();
            for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap.entrySet()) {
                // Each map in a config's result list is scanned, and only entries keyed "tip" are
                // written to the report; entries under any other key are ignored.
                configTransferResults.getValue().forEach(errorMsgList -> {
                    for (Map.Entry<String, Object> err : errorMsgList.entrySet()) {
                        String key = err.getKey();
                        if ("tip".equals(key)) {
                            context.getCollectReport().logTip(ResManager.loadKDString("提示", "CompeletionTransferAction_4", "macc-cad-mservice"), err.getValue().toString());
                        }
                    }
                });

            }

            context.getCollectReport().logCheckDesc(ResManager.loadKDString("源单转换为目标单处理完成", "CompeletionTransferAction_3", "macc-cad-mservice"));

            // Keeps the first config of this org's result; if it is empty config stays null and
            // the cleanup returns at once.
            DynamicObject config = null;
            for (DynamicObject dyn : transferResult.getConfigSrcAndTargetBillMap().keySet()) {
                if (config == null) {
                    config = dyn;
                }
            }
            delHistoryCollConfigData(config, acctOrgId, new ArrayList<>(costCenterIds), collectionArgs, allCollConfigIds, context.getCollConfigRuleMappingMap());
        });

    }


    /**
     * 删除历史归集配置方案产生的多余单据
     *
     * @param collectionArgs
     */
    private void delHistoryCollConfigData(DynamicObject config, Long acctOrgId, List<Long> costCenterIds, CompletionArgs collectionArgs
            , Set<Long> allCollconfigIds,Map<Long, Map<String, String>> collConfigRuleMappingMap) {
        if (config == null) {
            return;
        }
        // The config's source bill entity narrows the lookup of existing bills, together with this
        // config's rule mapping, its ID and the set of config IDs collected in this run.
        String sourceBillEntity = config.getString("sourcebill.id");
        List<Long> existsIds = getExistsCompletBill(acctOrgId, costCenterIds, collectionArgs.getManuOrgs()
                , collectionArgs.getMftOrderEntryIds(),collConfigRuleMappingMap.get(config.getLong("id")), sourceBillEntity, collectionArgs.getAppNum()
                , collectionArgs.getCollectParamMap(), config.getLong("id"), allCollconfigIds);
        if (existsIds == null || existsIds.isEmpty()) {
            return;
        }
        logger.info("需要删除的历史归集配置方案的单据数量：{}", existsIds.size());
        // The found bills are grouped, with no extra filters, into a map keyed by string for
        // deleteFactnedBillForNoSource, whose return value is the count reported below.
        Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsIds, null, null);
        this.getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("历史归集配置方案是否有需要删除的单据","CompeletionTransferAction_5","macc-cad-mservice")));
        int delNum = deleteFactnedBillForNoSource(idEntryIdCompleteMap);
        this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条","CompeletionTransferAction_6","macc-cad-mservice"),delNum));
    }



}
