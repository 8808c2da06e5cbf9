package kd.macc.cad.mservice.matalloc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * Runs the material allocation collection in its progress order: the cost centers by costing
 * method, the source-to-target bills of the schemes and the allocation bills collected before by
 * their source line, the work order (GD), batch (FP), variety (PZ), classification (FL) and
 * self-defined (CU) method steps, then saving; deletes the bills of the run's cost account and cost
 * centers in the import time scope whose source line is no longer read, then saves the collect
 * report and answers the result.
 */
public class MatAllocCollection {

    public Map<String, String> collect(MatAllocArgs args) {
        MatAllocContext context = new MatAllocContext();
        context.setMatAllocArgs(args);
        context.setCollectReport(new CollectReport(args.getEntityId()));
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(args.getAcctOrgId(), args.getCostCenterIds());
        context.getOrgMethodCostCentersMap().putAll(CostObjectHelper.groupCostCenterByRules(args.getCostCenterIds(), rules));
        context.getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
        TransferResult transferResult = CollConfigEngine.buildEngine(args.getAcctOrgId(), args.getCostAccountId(), null,
                args.getManuOrgs().toArray(new Long[0]), args.getCostCenterIds().toArray(new Long[0]), args.getEntityId(), rules, args.getAppNum())
                .getTargetDynamicObject(context.getCollectReport(), null, null);
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
        Map<Long, DynamicObject> collectedBefore = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(args.getEntityId(), "id", new QFilter("org", "=", args.getAcctOrgId()).toArray())) {
            collectedBefore.put(bill.getLong("sourcebillentryid"), bill);
        }
        for (AbstractMatAllocAction action : List.of(new MatAllocImportGdAction(), new MatAllocImportFpAction(), new MatAllocImportPzAction(),
                new MatAllocImportFlAction(), new MatAllocImportDiyAction(), new MatAllocSaveAction())) {
            // each method step drops the lines it has seen from the map, so each starts from all bills collected before
            context.getEntryIdAllocMap().clear();
            context.getEntryIdAllocMap().putAll(collectedBefore);
            action.setContext(context);
            action.execute();
        }
        Set<Long> readEntryIds = new HashSet<>();
        context.getConfigSrcAndTargetBillsMap().values().forEach(bills -> bills.keySet().forEach(src -> readEntryIds.add(src.getLong("entryId"))));
        QFilter noSource = new QFilter("org", "=", args.getAcctOrgId()).and("costaccount", "=", args.getCostAccountId())
                .and("costcenter", "in", args.getCostCenterIds()).and("sourcebillentryid", "not in", readEntryIds)
                .and(SysParamHelper.getImportTimeScope(args.getAcctOrgId(), "bizdate", args.getAppNum()));
        context.setDelNum(DeleteServiceHelper.delete(args.getEntityId(), noSource.toArray()));
        CollectReportHelper.saveCollectReport(context);
        return new MatAllocResultBuilder(context).buildResult();
    }
}
