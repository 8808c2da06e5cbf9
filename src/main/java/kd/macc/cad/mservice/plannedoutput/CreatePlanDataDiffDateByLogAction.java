package kd.macc.cad.mservice.plannedoutput;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单成本变化处理数据: of the planned bills a scheme's rows did not match (the map the deletion
 * step gets next), keeps the bills made from an order log that still exists, so a log bill goes
 * only with its log.
 */
public class CreatePlanDataDiffDateByLogAction extends BaseImportDataAction {
    private final Map<String, DynamicObject> idEntryIdCompleteMap;

    public CreatePlanDataDiffDateByLogAction(Map<String, DynamicObject> idEntryIdCompleteMap) {
        this.idEntryIdCompleteMap = idEntryIdCompleteMap;
    }

    @Override
    protected void doExecute() {
        Set<Long> logIds = new HashSet<>();
        idEntryIdCompleteMap.values().forEach(plan -> logIds.add(plan.getLong("logid")));
        logIds.remove(0L);
        if (logIds.isEmpty()) {
            return;
        }
        Set<Long> existingLogs = new HashSet<>();
        QueryServiceHelper.query("pom_mftorderlog", "id", new QFilter("id", "in", logIds).toArray()).forEach(log -> existingLogs.add(log.getLong("id")));
        idEntryIdCompleteMap.values().removeIf(plan -> existingLogs.contains(plan.getLong("logid")));
    }
}
