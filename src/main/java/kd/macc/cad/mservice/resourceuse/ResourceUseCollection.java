/*
 * Fills one ResourceUseContext before any import step runs, then lets
 * ResourceImportDataForPZConfigAction read it and leave its results there: the bills to save and
 * the ids to delete. collect then does the writing itself: it deletes and saves inside one
 * transaction, saves the collect report afterwards and builds the answer from the same context.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.ProgressHelper;

/**
 * Runs the resource usage collection in its progress order: the cost centers by costing method and
 * the source-to-target bills of the collection schemes (steps 1 to 3), the bills collected before
 * by their source row, the variety method step (4), then deleting the bills collected again and
 * saving the new ones together (5, 6) and the collect report with the source lines left out (7);
 * answers the result.
 */
public class ResourceUseCollection {

    public Map<String, String> collect(ResourceUseArgs args) {
        ResourceUseContext context = new ResourceUseContext();
        context.setResourceUseArgs(args);
        // The report is stored on the context, so the action and the report save at the end work
        // on the same report.
        CollectReport report = new CollectReport(args.getEntityId());
        context.setCollectReport(report);
        ProgressHelper.refreshProgress(args.getProgressId(), ResManager.loadKDString("构建条件，归集开始", "ResourceUseCollection_0", "macc-cad-mservice"), 1, 7, false);
        // The same rules map feeds both the grouping by costing method and the engine, so both
        // work from the same rules.
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(args.getAcctOrgId(), args.getCostCenterIds());
        context.getOrgMethodCostCenters().putAll(CostObjectHelper.groupCostCenterByRules(args.getCostCenterIds(), rules));
        // The engine's transfer yields the source-to-target bill maps and the rule mappings by
        // config; both are copied into the context's maps for the import step.
        TransferResult transferResult = CollConfigEngine.buildEngine(args.getAcctOrgId(), null, null, args.getManuOrgs().toArray(new Long[0]),
                args.getCostCenterIds().toArray(new Long[0]), args.getEntityId(), rules, args.getAppNum()).getTargetDynamicObject(report, null, null);
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
        // Existing bills are found by accounting org and cost center only; each source row id then
        // points to its bill id, and a repeated source row id keeps the last bill read.
        QFilter collected = new QFilter("org", "=", args.getAcctOrgId()).and("costcenter", "in", args.getCostCenterIds());
        for (DynamicObject bill : QueryServiceHelper.query(args.getEntityId(), "id,sourcebillentryid", collected.toArray())) {
            context.getEntryIdIdMap().put(bill.getLong("sourcebillentryid"), bill.getLong("id"));
        }

        // This is the only step run here, and it runs after every context map is filled.
        AbstractResourceUseAction pzAction = new ResourceImportDataForPZConfigAction();
        pzAction.setContext(context);
        pzAction.execute();

        ProgressHelper.refreshProgress(args.getProgressId(), ResManager.loadKDString("资源耗用量保存中...", "ResourceUseCollection_1", "macc-cad-mservice"), 5, 7, false);
        // Delete and save share one transaction, so a failed save also undoes the delete.
        TXHandle txHandle = TX.required();
        try {
            // Each write is skipped when its collection is empty.
            if (!context.getNeedDelIdSet().isEmpty()) {
                DeleteServiceHelper.delete(args.getEntityId(), new QFilter("id", "in", context.getNeedDelIdSet()).toArray());
            }
            if (!context.getImportBillList().isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate("save", args.getEntityId(),
                        context.getImportBillList().toArray(new DynamicObject[0]), OperateOption.create());
                // A failed save becomes a KDBizException carrying the result's error messages,
                // which the catch below turns into a rollback.
                if (!result.isSuccess()) {
                    throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime exception marks the rollback and is rethrown, so neither the report nor
            // the result is produced.
            txHandle.markRollback();
            throw e;
        } finally {
            // close runs on success and failure alike, ending the transaction handle.
            txHandle.close();
        }
        // Saved after the transaction closes, so it is not part of the bill delete and save.
        CollectReportHelper.saveCollectReport(context);
        ProgressHelper.refreshProgress(args.getProgressId(), ResManager.loadKDString("操作完成，归集结束", "ResourceUseCollection_2", "macc-cad-mservice"), -1, 0, false);
        return new ResourceResultBuilder(context).buildResult();
    }
}
