package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.enums.CostObjectEnum;

/** Cost object rules ("cad_costobjectrule"): which source fields make up a cost object. */
public final class CostObjectHelper {
    private CostObjectHelper() {
    }

    /**
     * The enabled rules of an accounting org that hold for all its cost centers or for one of the
     * given ones, by rule number.
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long acctOrgId, List<Long> costCenterIds) {
        QFilter filter = new QFilter("org", "=", acctOrgId);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and(new QFilter("costcenter", "=", 0L).or("costcenter", "in", costCenterIds));
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id", new QFilter[]{filter})) {
            rules.put(rule.getString("number"), rule);
        }
        return rules;
    }

    /** The same rules as getCostObjectRulesMap, by rule id. */
    public static Map<String, DynamicObject> getRulesMap(Long acctOrgId, List<Long> costCenterIds) {
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        getCostObjectRulesMap(acctOrgId, costCenterIds).values().forEach(rule -> rules.put(rule.getString("id"), rule));
        return rules;
    }

    /** groupCostCenterByRules for the org of the rules. */
    public static Map<String, List<Long>> groupCostCenterByRules(List<Long> costCenterIds, Map<String, DynamicObject> rulesMap) {
        return rulesMap.isEmpty() ? new LinkedHashMap<>()
                : groupCostCenterByRules(rulesMap.values().iterator().next().getLong("org.id"), costCenterIds, rulesMap);
    }

    /**
     * The cost centers by the costing method of the rule that holds for each: its own rule, else the
     * org's rule for all cost centers; key org id followed by the rule's business type, e.g. "1PZ".
     */
    public static Map<String, List<Long>> groupCostCenterByRules(Long acctOrgId, List<Long> costCenterIds, Map<String, DynamicObject> rulesMap) {
        Map<String, List<Long>> groups = new LinkedHashMap<>();
        for (Long costCenterId : costCenterIds) {
            DynamicObject rule = null;
            for (DynamicObject candidate : rulesMap.values()) {
                long ruleCostCenter = candidate.getLong("costcenter.id");
                if (ruleCostCenter == costCenterId || (ruleCostCenter == 0L && rule == null)) {
                    rule = candidate;
                }
            }
            if (rule != null) {
                groups.computeIfAbsent(acctOrgId + rule.getString("biztype"), k -> new ArrayList<>()).add(costCenterId);
            }
        }
        return groups;
    }

    /**
     * The audited cost objects of the org's given cost centers (for the "sca" app only unsettled
     * ones), by org id followed by cost center id, then by their key: the values of the given
     * comma-joined fields joined by '@'; without fields (no rule mapping) none.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long acctOrgId, List<Long> costCenterIds,
            String costObjectFields, String appNum) {
        QFilter filter = new QFilter("org", "=", acctOrgId).and("costcenter", "in", costCenterIds);
        return existCostObjects(filter, costObjectFields, appNum, costObject -> costObject.getString("org") + costObject.getString("costcenter"));
    }

    /**
     * The org's audited cost objects (for the "sca" app only unsettled ones), of the given cost
     * centers and production order lines where given, by org id and then by their key, as
     * getExistCostObjectMap.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long acctOrgId, List<Long> costCenterIds,
            String costObjectFields, String appNum, List<Long> mftOrderEntryIds) {
        QFilter filter = new QFilter("org", "=", acctOrgId);
        if (costCenterIds != null) {
            filter.and("costcenter", "in", costCenterIds);
        }
        if (mftOrderEntryIds != null && !mftOrderEntryIds.isEmpty()) {
            filter.and("probill", "in", mftOrderEntryIds);
        }
        return existCostObjects(filter, costObjectFields, appNum, costObject -> String.valueOf(acctOrgId));
    }

    private static Map<String, Map<String, DynamicObject>> existCostObjects(QFilter filter, String costObjectFields, String appNum,
            Function<DynamicObject, String> group) {
        if (costObjectFields.isEmpty()) {
            // Without rule fields no cost object matches a line by its rule.
            return new HashMap<>();
        }
        filter.and("billstatus", "=", "C");
        if ("sca".equals(appNum)) {
            filter.and("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        }
        String[] fields = costObjectFields.split(",");
        String select = "id,org,costcenter," + costObjectFields;
        Map<String, Map<String, DynamicObject>> costObjects = new HashMap<>();
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", select, filter.toArray())) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(costObject.getString(field));
            }
            costObjects.computeIfAbsent(group.apply(costObject), k -> new HashMap<>()).put(String.join("@", values), costObject);
        }
        return costObjects;
    }

    /** Whether the cost object is settled (its business status is no longer unsettled). */
    public static boolean isSettlement(long costObjectId) {
        DynamicObject costObject = QueryServiceHelper.queryOne("cad_costobject", "bizstatus", new QFilter("id", "=", costObjectId).toArray());
        return costObject != null && !CostObjectEnum.BIZSTATUS_UNSETTLE.getValue().equals(costObject.getString("bizstatus"));
    }

    /** The work center of each order line ("entryid" and "workcenter" of the rows), by line id. */
    public static Map<Long, Long> getManuEntryIdAndWorkCenterMap(DynamicObjectCollection manuBills) {
        Map<Long, Long> workCenters = new HashMap<>();
        manuBills.forEach(manu -> workCenters.put(manu.getLong("entryid"), manu.getLong("workcenter")));
        return workCenters;
    }

    /**
     * The sources of the given cost centers ("cad_costcentersource" rows, with the cost center as
     * "costcenter" and "id" and its org as "orgid") that hold within an import scope (all without
     * scopes), by "source id@source type" (types "mpdm_workcentre", "bos_org", "bos_adminorg").
     */
    public static Map<String, List<DynamicObject>> getCenterByManuBill(DynamicObject[] manuBills, ArrayList<Long> costCenterIds,
            Map<Long, Long> manuEntryIdAndWorkCenterMap, List<Map<String, Date>> importScopeDate) {
        Map<String, List<DynamicObject>> sources = new HashMap<>();
        for (DynamicObject source : QueryServiceHelper.query("cad_costcentersource",
                "srctype,srcid,costcenter,costcenter as id,costcenter.org as orgid,effectdate,expdate", new QFilter("costcenter", "in", costCenterIds).toArray())) {
            boolean inScope = importScopeDate == null || importScopeDate.isEmpty() || importScopeDate.stream().anyMatch(scope ->
                    !source.getDate("effectdate").after(scope.get("enddate")) && !source.getDate("expdate").before(scope.get("startdate")));
            if (inScope) {
                sources.computeIfAbsent(source.getString("srcid") + "@" + source.getString("srctype"), k -> new ArrayList<>()).add(source);
            }
        }
        return sources;
    }

    /** The cost center source of an order line: by its work center, else by its org; null when neither has one. */
    public static DynamicObject getCostCenter(DynamicObject manu, Map<String, List<DynamicObject>> costInfo, Map<Long, Long> manuEntryIdAndWorkCenterMap) {
        List<DynamicObject> sources = costInfo.get(manuEntryIdAndWorkCenterMap.get(manu.getLong("entryid")) + "@mpdm_workcentre");
        if (sources == null) {
            sources = costInfo.get(manu.getLong("org") + "@bos_org");
        }
        return sources == null ? null : sources.get(0);
    }

    /** The source that holds on the date, or null. */
    public static DynamicObject getCostCenterBySrcBillDate(Date date, List<DynamicObject> sources) {
        if (sources == null || date == null) {
            return null;
        }
        return sources.stream().filter(source -> !source.getDate("effectdate").after(date) && !source.getDate("expdate").before(date)).findFirst().orElse(null);
    }

    /** The auxiliary property ("bd_flexauxprop") of an order line of the given order entity, or null. */
    public static DynamicObject getAuxptyByManuBill(String billType, long entryId) {
        DynamicObject line = QueryServiceHelper.queryOne(billType, "treeentryentity.auxpty as auxpty",
                new QFilter("treeentryentity.id", "=", entryId).toArray());
        return line == null || line.getLong("auxpty") == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(line.getLong("auxpty"), "bd_flexauxprop");
    }

    /**
     * The cost object of a scheme's source row: the one the row's rule key finds among the existing
     * cost objects of its target bill's cost center (keyed by org id followed by cost center id);
     * null when the target is in none of the given cost centers, and null with the reason logged to
     * the context (key "billno@seq@billtype") when it has no cost center or its cost center no such
     * cost object (for the "sca" app: no unsettled one).
     */
    public static DynamicObject getCostObjectBySrcBill(CollectReportContext context, Long acctOrgId, List<Long> costCenterIds, DynamicObject srcBill,
            DynamicObject targetBill, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> ruleMappingMap, String appNum) {
        String billNo = srcBill.getString("billno");
        String entrySeq = srcBill.containsProperty("entryseq") ? srcBill.getString("entryseq") : "";
        String errorKey = billNo + "@" + entrySeq + "@" + srcBill.getString("billtype");
        long costCenterId = targetBill == null ? 0L : targetBill.getLong("costcenter.id");
        if (costCenterId == 0L) {
            context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "CostObjectHelper_0",
                    "macc-cad-common"), billNo, entrySeq));
            return null;
        }
        if (!costCenterIds.contains(costCenterId)) {
            return null;
        }
        Map<String, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
        DynamicObject costObject = costObjects == null ? null : costObjects.get(getCostObjectHashCodeBySrcBill(srcBill, ruleMappingMap));
        if (costObject == null) {
            String message = "sca".equals(appNum)
                    ? ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象", "CostObjectHelper_1", "macc-cad-common")
                    : ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "CostObjectHelper_2", "macc-cad-common");
            context.logErrorMsg(errorKey, String.format(message, billNo, entrySeq));
        }
        return costObject;
    }

    /** A source row's cost object key: the values of the mapped source fields, in target field order, joined by '@'. */
    public static String getCostObjectHashCodeBySrcBill(DynamicObject srcBill, TreeMap<String, String> ruleMappingMap) {
        List<String> values = new ArrayList<>();
        for (String srcField : ruleMappingMap.values()) {
            values.add(srcBill.getString(srcField));
        }
        return String.join("@", values);
    }

    public static DynamicObject getMaterialById(Long materialId) {
        return BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
    }

    /** The auxiliary property that counts for the material's cost: the given one when the material uses them, else 0. */
    public static Long getEffectCostAuxpty(DynamicObject material, DynamicObject auxpty) {
        return auxpty == null || !material.getBoolean("isuseauxpty") ? 0L : auxpty.getLong("id");
    }
}
