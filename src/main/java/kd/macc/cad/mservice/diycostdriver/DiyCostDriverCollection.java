/*
 * Prepares the context with args, a report and the org's cost object rules, then runs the transfer
 * action on it.
 */
package kd.macc.cad.mservice.diycostdriver;

import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;

/** Runs the self-defined cost driver collection: the org's cost object rules, then the transfer step. */
public class DiyCostDriverCollection {

    public DiyCostDriverContext collect(DiyCostDriverArgs args) {
        DiyCostDriverContext context = new DiyCostDriverContext();
        context.setDiyCostDriverArgs(args);
        // The report is made under "sca_diycostdriver" for this run.
        context.setCollectReport(new CollectReport("sca_diycostdriver"));
        // The rules are loaded into the context before the action runs, so the transfer step can
        // read them there.
        context.getAcctOrgObjRules().putAll(CostObjectHelper.getCostObjectRulesMap(args.getAcctOrgId(), args.getCostCenterIds()));
        AbstractDiyCostDriverAction action = new DiyCostDriverTransferAction();
        action.setContext(context);
        action.execute();
        return context;
    }
}
