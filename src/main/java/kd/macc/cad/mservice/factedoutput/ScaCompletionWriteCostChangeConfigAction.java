/*
 * Reads the outsourcing completion bills held in the context and groups each one's cost lines by
 * cost account. It saves the built cost change bills in one call and logs their count to the
 * collect report.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 委外完工直接写数成本修改单的成本数据: for each outsourcing completion bill of the scheme, one cost
 * change bill ("sca_costchange") per cost account with the bill's cost entries of that account.
 */
public class ScaCompletionWriteCostChangeConfigAction extends AbstractCompletionAction {

    @Override
    protected void doExecute() {
        List<DynamicObject> costChanges = new ArrayList<>();
        for (DynamicObject completion : getCompletionContext().getWwCompletions()) {
            // A fresh map per completion keeps two completions from sharing a bill. Its insertion
            // order follows each account's first cost line.
            Map<Long, DynamicObject> byAccount = new LinkedHashMap<>();
            for (DynamicObject cost : completion.getDynamicObjectCollection("entrycost")) {
                // The first cost line of an account creates the header from the completion's
                // number, id and material. Later lines of that account only add entries, so
                // accounts A, B, A give two bills, A holding two entries.
                DynamicObject costChange = byAccount.computeIfAbsent(cost.getLong("costaccount"), account -> {
                    DynamicObject change = BusinessDataServiceHelper.newDynamicObject("sca_costchange");
                    change.set("billno", completion.getString("billno"));
                    change.set("costaccount", account);
                    change.set("completion", completion.getPkValue());
                    change.set("material", completion.get("material"));
                    return change;
                });
                DynamicObject entry = costChange.getDynamicObjectCollection("entryentity").addNew();
                entry.set("element", cost.get("element"));
                entry.set("subelement", cost.get("subelement"));
                entry.set("amount", cost.get("amount"));
            }
            // A completion with no cost lines adds no bill.
            costChanges.addAll(byAccount.values());
        }
        SaveServiceHelper.save(costChanges.toArray(new DynamicObject[0]));
        // The logged count is of bills built, not of cost lines.
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("【%s】条成本修改单写入成本。",
                "ScaCompletionWriteCostChangeConfigAction_0", "macc-cad-mservice"), costChanges.size()));
    }
}
