package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.helper.CollectBillHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * A step of the planned output collection; setContext comes before execute. The helpers read the
 * orders, completion bills and order logs that planned output bills ("cad_plannedoutputbill") come
 * from, and the planned bills made before: those are known by "source id-line id", and a bill made
 * from an order log by "source id-line id-log id".
 */
public abstract class BaseImportDataAction {
    protected static final String PLANNED_BILL = "cad_plannedoutputbill";
    private static final String ORDER_FIELDS = "id,billno,org,org as manuorg,treeentryentity.id as entryid,treeentryentity.id as entryId,"
            + "treeentryentity.seq as seq,treeentryentity.seq as entryseq,treeentryentity.material as matid,treeentryentity.material as matmasterid,"
            + "treeentryentity.qty as qty,treeentryentity.totalinqty as totalinqty,treeentryentity.bizstatus as bizstatus,"
            + "treeentryentity.taskstatus as taskstatus,treeentryentity.planstatus as planstatus,treeentryentity.transmittime as transmittime,"
            + "treeentryentity.closetime as closetime,treeentryentity.planendtime as planendtime,treeentryentity.unit as unit,"
            + "treeentryentity.auxpty as auxpty,treeentryentity.workcenter as workcenter,treeentryentity.bomversion as bomversion,"
            + "treeentryentity.producedept as producedept";
    private PlannedContext plannedContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(PlannedContext plannedContext) {
        this.plannedContext = plannedContext;
    }

    public PlannedContext getPlannedContext() {
        return plannedContext;
    }

    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        ProgressHelper.refreshProgress(plannedContext.getPlannedArgs().getProgressId(), opContent, nowComplete, total, isAddNum);
    }

    /** Whether an existing planned bill stays as it is: it is closed and its cost object settled. */
    public boolean checkPlanStatus(DynamicObject manu, DynamicObject curCostObject, DynamicObject plan) {
        return plan.getBoolean("closestatu") && CostObjectHelper.isSettlement(curCostObject.getLong("id"));
    }

    /** The given cost centers by the source ranges they collect from, as the cost parameters set them. */
    protected Map<String, List<Long>> getInnerSys(Long acctOrgId, List<Long> costCenterIds, String appNum) {
        return SysParamHelper.getInnerSys(acctOrgId, costCenterIds, appNum);
    }

    /** The audited production order lines of the manufacturing orgs (all when none given), limited to the given lines and collect parameters. */
    protected DynamicObjectCollection getAllManuBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String appNum,
            List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        return getOrderLines("pom_mftorder", manuOrgs, mftOrderEntryIds, collectParamMap);
    }

    /** The audited outsourcing order lines, as getAllManuBill. */
    protected DynamicObjectCollection getAllOutSourceManuBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String appNum,
            List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        return getOrderLines("om_mftorder", manuOrgs, mftOrderEntryIds, collectParamMap);
    }

    private DynamicObjectCollection getOrderLines(String entity, List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("billstatus", "=", "C")));
        if (manuOrgs != null && !manuOrgs.isEmpty()) {
            filters.add(new QFilter("org", "in", manuOrgs));
        }
        if (mftOrderEntryIds != null && !mftOrderEntryIds.isEmpty()) {
            filters.add(new QFilter("treeentryentity.id", "in", mftOrderEntryIds));
        }
        if (collectParamMap != null) {
            collectParamMap.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        }
        DynamicObjectCollection lines = QueryServiceHelper.query(entity, ORDER_FIELDS, filters.toArray(new QFilter[0]));
        lines.forEach(line -> {
            line.set("billtype", entity);
            line.set("sotype", "pom_mftorder".equals(entity) ? "PB" : "WPB");
        });
        return lines;
    }

    /** The org's audited completion bills ("cad_factnedoutputbill") of the given cost centers and manufacturing orgs (all when none given). */
    protected DynamicObjectCollection getAllFactnedOutPutBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String appNum) {
        QFilter filter = new QFilter("org", "=", acctOrgId).and("costcenter", "in", costCenterIds).and("billstatus", "=", "C");
        if (manuOrgs != null && !manuOrgs.isEmpty()) {
            filter.and("manuorg", "in", manuOrgs);
        }
        return QueryServiceHelper.query("cad_factnedoutputbill",
                "id,billno,manuorg,costcenter,costobject,material,completeqty,bizdate", filter.toArray());
    }

    /**
     * A planned bill for each completion bill of the given cost centers that has none yet: its
     * completed quantity is the planned one; answers how many were made.
     */
    protected int collectImportByFactnedBills(Long acctOrgId, Set<Long> costCenterIds, List<Long> manuOrgs, DynamicObjectCollection factnedBills,
            String appNum) {
        Set<Long> completionIds = new HashSet<>();
        factnedBills.forEach(bill -> completionIds.add(bill.getLong("id")));
        QFilter existing = new QFilter("srcbilltype", "=", "cad_factnedoutputbill").and("sourcebill", "in", completionIds);
        Set<Long> planned = new HashSet<>();
        QueryServiceHelper.query(PLANNED_BILL, "sourcebill", existing.toArray()).forEach(plan -> planned.add(plan.getLong("sourcebill")));
        List<DynamicObject> plannedBills = new ArrayList<>();
        for (DynamicObject factned : factnedBills) {
            if (!costCenterIds.contains(factned.getLong("costcenter")) || planned.contains(factned.getLong("id"))) {
                continue;
            }
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(PLANNED_BILL);
            plan.set("billno", factned.getString("billno"));
            plan.set("accountorg", acctOrgId);
            plan.set("appnum", appNum);
            plan.set("manuorg", factned.get("manuorg"));
            plan.set("costcenter", factned.get("costcenter"));
            plan.set("costobject", factned.get("costobject"));
            plan.set("material", factned.get("material"));
            plan.set("qty", factned.get("completeqty"));
            plan.set("bizdate", factned.get("bizdate"));
            plan.set("sourcebill", factned.get("id"));
            plan.set("srcbilltype", "cad_factnedoutputbill");
            CollectBillHelper.stampAudit(plan);
            plannedBills.add(plan);
        }
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + plannedBills.size());
        getPlannedContext().getPlanOutPutBills().addAll(plannedBills);
        return plannedBills.size();
    }

    /**
     * The keys of the planned bills made before for the given order lines; fills their numbers,
     * the bills whose quantity or material differs from the line now (changePlannedMap) and those
     * whose close status differs (changeStatusMap).
     */
    protected Set<String> dealExistsManu(Long acctOrgId, Set<Long> costCenterIds, List<Long> manuOrgs, List<DynamicObject> manuBills,
            Map<String, DynamicObject> changePlannedMap, Map<String, DynamicObject> changeStatusMap, List<String> existBillNos, String appNum) {
        Map<String, DynamicObject> lines = new HashMap<>();
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject manu : manuBills) {
            lines.put(manu.getString("id") + "-" + manu.getString("entryid"), manu);
            entryIds.add(manu.getLong("entryid"));
        }
        Set<String> keys = new HashSet<>();
        QFilter filter = new QFilter("accountorg", "=", acctOrgId).and("sourcebillentry", "in", entryIds);
        for (DynamicObject plan : BusinessDataServiceHelper.load(PLANNED_BILL, "id", filter.toArray())) {
            String key = key(plan);
            keys.add(key);
            existBillNos.add(plan.getString("billno"));
            DynamicObject manu = lines.get(plan.getString("sourcebill") + "-" + plan.getString("sourcebillentry"));
            if (manu == null) {
                continue;
            }
            if (plan.getLong("logid") == 0L && (plan.getBigDecimal("qty").compareTo(manu.getBigDecimal("qty")) != 0
                    || plan.getLong("material") != manu.getLong("matid"))) {
                changePlannedMap.put(key, plan);
            } else if (plan.getBoolean("closestatu") != "C".equals(manu.getString("bizstatus"))) {
                changeStatusMap.put(key, plan);
            }
        }
        return keys;
    }

    /**
     * The ids of the org's planned bills made from the source bill: those of the scheme, or with
     * allCollConfigIds those of none of these schemes (made by schemes since dropped); limited to
     * the cost centers, manufacturing orgs, order lines and collect parameters given and, with a
     * time field, to the import time scope.
     */
    protected List<Long> getExistsCompletBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, List<Long> mftOrderEntryIds,
            String sourceBill, String appNum, List<DynamicObject> srcBills, String timeField, Map<String, Object> collectParamMap, long configId,
            Set<Long> allCollConfigIds) {
        QFilter filter = new QFilter("accountorg", "=", acctOrgId).and("srcbilltype", "=", sourceBill);
        filter.and(allCollConfigIds == null ? new QFilter("collconfig", "=", configId) : new QFilter("collconfig", "not in", allCollConfigIds));
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            filter.and("costcenter", "in", costCenterIds);
        }
        if (manuOrgs != null && !manuOrgs.isEmpty()) {
            filter.and("manuorg", "in", manuOrgs);
        }
        if (mftOrderEntryIds != null && !mftOrderEntryIds.isEmpty()) {
            filter.and("sourcebillentry", "in", mftOrderEntryIds);
        }
        if (timeField != null) {
            filter.and(SysParamHelper.getImportTimeScope(acctOrgId, "bizdate", appNum));
        }
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(PLANNED_BILL, "id", filter.toArray()).forEach(plan -> ids.add(plan.getLong("id")));
        return ids;
    }

    /**
     * The planned bills by key; adds their numbers to existBillNos and, by line key, the keys of
     * their order log bills to identryidMftLogMap, where given.
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> planIds, Set<String> existBillNos, Set<String> mappedFields,
            Map<String, List<String>> identryidMftLogMap) {
        Map<String, DynamicObject> plans = new HashMap<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load(PLANNED_BILL, "id", new QFilter("id", "in", planIds).toArray())) {
            String key = key(plan);
            plans.put(key, plan);
            if (existBillNos != null) {
                existBillNos.add(plan.getString("billno"));
            }
            if (identryidMftLogMap != null && plan.getLong("logid") != 0L) {
                identryidMftLogMap.computeIfAbsent(plan.getString("sourcebill") + "-" + plan.getString("sourcebillentry"), k -> new ArrayList<>()).add(key);
            }
        }
        return plans;
    }

    /**
     * Sorts the planned bills made before for the given source rows: those whose mapped fields
     * differ from the row's target bill go to changePlannedMap, those whose close status differs
     * to changeStatusMap. No status change is blocked here (statusChangeCants stays as it is): this
     * host keeps no cost confirmation bills.
     */
    protected void dealExistsData(Map<String, DynamicObject> idEntryIdCompleteMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, DynamicObject> changePlannedMap, Map<String, DynamicObject> changeStatusMap, Set<String> mappedFields, String appNum,
            Map<String, List<String>> statusChangeCants) {
        mappedFields.remove("billno");
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : srcAndTargetBillsMap.entrySet()) {
            String key = srcAndTarget.getKey().getString("id") + "-" + srcAndTarget.getKey().getString("entryId");
            DynamicObject plan = idEntryIdCompleteMap.get(key);
            DynamicObject target = srcAndTarget.getValue();
            if (plan == null || target == null) {
                continue;
            }
            if (mappedFields.stream().anyMatch(field -> !CollectBillHelper.sameValue(plan.get(field), target.get(field)))) {
                changePlannedMap.put(key, plan);
            } else if (plan.getBoolean("closestatu") != target.getBoolean("closestatu")) {
                changeStatusMap.put(key, plan);
            }
        }
    }


    /**
     * The change and split logs ("pom_mftorderlog") of the source order lines, by line key, for
     * generateMftOrderLogs.
     */
    protected void setChangeAndSplitLog(Long acctOrgId, List<Long> manuOrgs, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, String appNum,
            List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        Set<Long> entryIds = new HashSet<>();
        srcAndTargetBillsMap.keySet().forEach(src -> entryIds.add(src.getLong("entryId")));
        for (DynamicObject log : QueryServiceHelper.query("pom_mftorderlog", "id,mftorder,mftorderentry,billno,changeqty,source,biztime",
                new QFilter("mftorderentry", "in", entryIds).toArray())) {
            getPlannedContext().getCreatePlanDataByLogMap().computeIfAbsent(log.getString("mftorder") + "-" + log.getString("mftorderentry"),
                    k -> new HashSet<>()).add(new MftOrderLog(log.getLong("id"), log.getString("billno"), log.getBigDecimal("changeqty"),
                            log.getString("source"), log.getDate("biztime")));
        }
    }

    /**
     * A planned bill for each log of the source line that has none yet: the line's target bill with
     * the log's quantity and date, numbered "billno-seq-log number"; the log bills made before are
     * kept. They are added to plannedBill and counted as added.
     */
    protected void generateMftOrderLogs(Long acctOrgId, Long costCenterId, DynamicObject costObject, Map<String, Set<MftOrderLog>> createPlanDataByLogMap,
            DynamicObject srcBill, DynamicObject targetBill, Set<String> existsIds, Map<String, DynamicObject> changePlannedMap,
            List<DynamicObject> plannedBill, Map<String, String> collConfigMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap) {
        String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
        Set<MftOrderLog> logs = createPlanDataByLogMap.get(idAndEntryId);
        if (logs == null || targetBill == null) {
            return;
        }
        for (MftOrderLog log : logs) {
            String logKey = idAndEntryId + "-" + log.getLogId();
            if (existsIds.contains(logKey)) {
                idEntryIdCompleteMap.remove(logKey);
                continue;
            }
            DynamicObject logPlan = BusinessDataServiceHelper.newDynamicObject(PLANNED_BILL);
            targetBill.getDynamicObjectType().getFields().keySet().forEach(field -> logPlan.set(field, targetBill.get(field)));
            logPlan.set("id", 0L);
            logPlan.set("billno", srcBill.getString("billno") + "-" + srcBill.getString("entryseq") + "-" + log.getBillNo());
            logPlan.set("costcenter", costCenterId);
            logPlan.set("costobject", costObject.getLong("id"));
            logPlan.set("qty", log.getChangeQty());
            logPlan.set("bizdate", log.getBizTime());
            logPlan.set("logid", log.getLogId());
            CollectBillHelper.stampAudit(logPlan);
            plannedBill.add(logPlan);
            getPlannedContext().setAddNum(getPlannedContext().getAddNum() + 1);
        }
    }

    /** Keeps the log bills of a line whose own bill is kept. */
    protected void removeExistMftOrderLog(String idAndEntryId, Map<String, DynamicObject> idEntryIdCompleteMap) {
        idEntryIdCompleteMap.keySet().removeIf(key -> key.startsWith(idAndEntryId + "-"));
    }

    /**
     * The planned bills of a scheme's source rows in the given cost centers, as the work order
     * method makes them, but with the cost object found by the row's rule key among the cost
     * center's: new ones for rows without a bill, the bill made before for a changed row; rows
     * already collected or without a target, cost center or cost object are left out (the last
     * with a reason).
     */
    protected List<DynamicObject> getPlannedBillBySrcBill(Long acctOrgId, List<Long> costCenterIds, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> ruleMappingMap, Map<String, String> configMappingMap,
            Map<String, DynamicObject> idEntryIdCompleteMap, Set<String> existBillNos, String sourceBill, String appNum) {
        Map<String, DynamicObject> changePlannedMap = new HashMap<>();
        dealExistsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, new HashMap<>(), new HashSet<>(configMappingMap.keySet()), appNum,
                new HashMap<>());
        List<DynamicObject> plannedBills = new ArrayList<>();
        int addNum = 0;
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTarget.getKey();
            DynamicObject targetBill = srcAndTarget.getValue();
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            String key = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            DynamicObject plan = changePlannedMap.get(key);
            if (idEntryIdCompleteMap.containsKey(key) && plan == null) {
                idEntryIdCompleteMap.remove(key);
                continue;
            }
            DynamicObject costObject = CostObjectHelper.getCostObjectBySrcBill(getPlannedContext(), acctOrgId, costCenterIds, srcBill, targetBill,
                    existCostObjectMap, ruleMappingMap, appNum);
            if (costObject == null) {
                continue;
            }
            if (plan != null) {
                idEntryIdCompleteMap.remove(key);
                configMappingMap.keySet().stream().filter(field -> !"billno".equals(field)).forEach(field -> plan.set(field, targetBill.get(field)));
                plannedBills.add(plan);
                continue;
            }
            if (!existBillNos.add(targetBill.getString("billno"))) {
                continue;
            }
            targetBill.set("costobject", costObject.getLong("id"));
            targetBill.set("srcbilltype", sourceBill);
            BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : targetBill.getBigDecimal("totalinqty");
            targetBill.set("wipqty", targetBill.getBigDecimal("qty").subtract(totalinQty).max(BigDecimal.ZERO));
            CollectBillHelper.stampAudit(targetBill);
            plannedBills.add(targetBill);
            addNum++;
        }
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + plannedBills.size() - addNum);
        getPlannedContext().getPlanOutPutBills().addAll(plannedBills);
        return plannedBills;
    }

    /** Deletes the planned bills left in the map (their source rows are gone) and answers how many. */
    protected int deletePlannedBillForNoSource(Map<String, DynamicObject> idEntryIdCompleteMap) {
        int deleted = CollectBillHelper.deleteBills(PLANNED_BILL, idEntryIdCompleteMap);
        getPlannedContext().setDelNum(getPlannedContext().getDelNum() + deleted);
        return deleted;
    }

    /** Saves the bills as CollectBillHelper.saveAudited does. */
    protected int save(List<DynamicObject> bills, CollectReport report) {
        return CollectBillHelper.saveAudited(bills, report, ResManager.loadKDString("计划产量归集单保存失败。", "BaseImportDataAction_2", "macc-cad-mservice"));
    }

    private static String key(DynamicObject plan) {
        String key = plan.getString("sourcebill") + "-" + plan.getString("sourcebillentry");
        return plan.getLong("logid") == 0L ? key : key + "-" + plan.getLong("logid");
    }

}
