package kd.macc.cad.mservice.plannedoutput;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * Runs the planned output collection in its progress order: the org's cost centers by costing
 * method, its rules, dimensions and import scopes; by config scheme the transfer, the work order
 * (RO), batch (FP), classification (FL) and self-defined (CU) scheme steps, else the work order,
 * variety, batch and classification steps on the orders and completion bills; then saving and the
 * collect report; answers the result.
 */
public class PlannedOutputCollection {

    public Map<String, String> collect(PlannedArgs args) {
        PlannedContext context = new PlannedContext();
        context.setPlannedArgs(args);
        context.setCollectReport(new CollectReport("cad_plannedoutputbill"));
        Long acctOrgId = args.getAcctOrgId();
        context.getAcctOrgCostCentersMap().put(acctOrgId, new HashSet<>(args.getCostCenterIds()));
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(acctOrgId, args.getCostCenterIds());
        context.getAcctOrgObjRules().putAll(rules);
        context.getAcctOrgCalmethodCostCenters().putAll(CostObjectHelper.groupCostCenterByRules(args.getCostCenterIds(), rules));
        context.getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
        context.getOrgImportScopeDate().put(acctOrgId, SysParamHelper.getImportScopeDate(acctOrgId, args.getAppNum()));
        List<BaseImportDataAction> steps = ImportServiceHelper.isStartCollConfigScheme()
                ? List.of(new PlannedOutPutTransferAction(), new PlannedImportDataConfigAction(), new AcaPlannedImportDataForFPConfigAction(),
                        new AcaPlannedImportDataForFLConfigAction(), new PlannedImportDataForCUConfigAction(), new CompletionSaveAction())
                : List.of(new AcaPlannedImportDataAction(), new AcaPlannedImportDataForPZAction(), new AcaPlannedImportDataForFPAction(),
                        new AcaPlannedImportDataForFLAction(), new CompletionSaveAction());
        for (BaseImportDataAction step : steps) {
            step.setContext(context);
            step.execute();
        }
        CollectReportHelper.saveCollectReport(context);
        return new PlannedResultBuilder(context).buildResult();
    }
}
