/*
 * Loads the cost-object rules for the accounting org and cost centers in the run arguments, and
 * merges them into the context's shared rule map. The transfer step later passes that map to the
 * collection-config engine.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * 作业数量-构建条件
 * 
 *
 */
public class WorkQtyBuildConditionAction extends AbstractWorkQtyAction {

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("构建条件，归集开始", "WorkQtyBuildConditionAction_0", "macc-cad-mservice", new Object[0]), 1, 14,
            false);
        WorkQtyArgs workQtyArgs = getWorkQtyContext().getWorkQtyArgs();
        Long accountOrgId = workQtyArgs.getAcctOrgId();
        List<Long> costCenterIds = workQtyArgs.getCostCenterIds();
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costCenterIds);
        getWorkQtyContext().getAcctOrgObjRules().putAll(rulesMap);
    }

}
