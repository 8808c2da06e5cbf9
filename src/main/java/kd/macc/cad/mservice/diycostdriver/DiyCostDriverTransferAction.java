/*
 * Builds a collection configuration engine from the accounting org, cost account, manufacturing
 * orgs and cost centers held in the shared DiyCostDriverContext, with "sca_diycostdriver" as the
 * target entity. It fetches and parses source bills through that engine and merges the resulting
 * source-to-target bill map and both field-mapping maps into the context for later actions to
 * read. Progress is reported before the fetch and after the merge.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

/**
 * 根据归集配置方案，取出源单并进行解析
 */
public class DiyCostDriverTransferAction extends AbstractDiyCostDriverAction {
    @Override
    protected void doExecute() {
        DiyCostDriverContext context = getDiyCostDriverContext();
        DiyCostDriverArgs collectionArgs = context.getDiyCostDriverArgs();
        long acctOrgId = collectionArgs.getAcctOrgId();
        long costAccountId = collectionArgs.getCostAccountId();
        List<Long> costCenterIds = collectionArgs.getCostCenterIds();

        // getManuOrgs() and getCostCenterIds() are turned into Long arrays here, so a null list
        // from the args throws a NullPointerException before the engine is built.
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, costAccountId, null, collectionArgs.getManuOrgs().toArray(new Long[0]), costCenterIds.toArray(new Long[0]), "sca_diycostdriver", context.getAcctOrgObjRules(), collectionArgs.getAppNum());
        // 根据归集配置方案，读取源单
        this.refreshProgress(ResManager.loadKDString("归集配置方案获取源单", "DiyCostDriverTransferAction_0", "macc-cad-mservice", new Object[0]), 3, 14, false);
        // This is the step that reads and parses the source bills, and it writes its detail into
        // the context's collect report.
        TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);

        // 将源单对应关系，保存到DiyCostDriverContext
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());

        // 完成解析
        this.refreshProgress(ResManager.loadKDString("归集配置方案源单解析完成", "DiyCostDriverTransferAction_1", "macc-cad-mservice", new Object[0]), 5, 14, false);
    }
}
