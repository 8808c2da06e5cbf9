/*
 * Creates one context per call and passes it to four steps that each read what the earlier ones
 * left there, then builds the answer from it.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.dto.CollectReport;

/** Runs the work quantity collection steps in their progress order and answers the result. */
public class WorkQtyCollection {

    public Map<String, String> collect(WorkQtyArgs args) {
        WorkQtyContext context = new WorkQtyContext();
        context.setWorkQtyArgs(args);
        context.setCollectReport(new CollectReport("sca_workqtycollec"));
        // List.of keeps this fixed order: build conditions, transfer, import by config, save.
        for (AbstractWorkQtyAction action : List.of(new WorkQtyBuildConditionAction(), new WorkQtyTransferAction(),
                new WorkQtyImportDataConfigAction(), new WorkQtySaveAction())) {
            action.setContext(context);
            action.execute();
        }
        return new WorkQtyResultBuilder(context).buildResult();
    }
}
