package kd.macc.cad.mservice.factedoutput;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * Runs the completion collection in its progress order: the conditions; by config scheme the
 * transfer, the work order (RO), batch (SO), variety (PZ) and classification (FL) scheme steps,
 * each saving its bills, and the report of the lines left out; else the variety, batch and
 * classification steps on the receipts, saving, the differences and the report; answers the result.
 */
public class CompletionCollection {

    public Map<String, String> collect(CompletionArgs args) {
        CompletionContext context = new CompletionContext();
        context.setCompletionArgs(args);
        context.setCollectReport(new CollectReport("cad_factnedoutputbill"));
        context.getCollectReport().setTimeQf(SysParamHelper.getImportTimeScope(args.getAcctOrgId(), "biztime", args.getAppNum()));
        boolean byScheme = ImportServiceHelper.isStartCollConfigScheme();
        List<AbstractCompletionAction> steps = byScheme
                ? List.of(new CompletionConditionAction(), new CompeletionTransferAction(), new CompletionImportDataConfigAction(),
                        new CompletionImportDataForFPConfigAction(), new AcaCompletionImportDataForPZConfigAction(),
                        new AcaCompletionImportDataForFLConfigAction(), new CompletionDiffForConfigAction())
                : List.of(new CompletionConditionAction(), new AcaCompletionImportDataForPZAction(), new AcaCompletionImportDataForFPAction(),
                        new AcaCompletionImportDataForFLAction(), new CompletionSaveAction(), new CompletionDiffAction());
        for (AbstractCompletionAction step : steps) {
            step.setContext(context);
            step.execute();
        }
        if (!byScheme && !CollectReportHelper.disableCollectReport()) {
            SaveServiceHelper.save(new DynamicObject[]{context.getCollectReport().transfer2Dynamic()});
        }
        return new CompletionResultBuilder(context).buildResult();
    }
}
