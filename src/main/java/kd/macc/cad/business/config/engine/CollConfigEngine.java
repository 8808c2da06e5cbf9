package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * Collection by config scheme: the enabled "cad_collectconfig" schemes of an accounting org (and
 * app) whose target bill is the given entity name where each mapping row says which source field
 * fills which target field ("entry.field" for a field of the target's entry). Each audited source
 * row within the given manufacturing orgs and cost centers (read through the source fields mapped to
 * the target's "manuorg" and "costcenter"), within the org's import time scope (through the source
 * field mapped to the target's "bizdate": the range its collection replaces), and within the given
 * order lines (by the row's line id) and collect parameters (source field to value or values),
 * becomes one target bill, in memory only; a target number mapped from a line's bill number gets
 * the line number after it ("billno-seq"). A scheme's cost object rule (by number, among the org's rules) gives the cost
 * object field mapping. The target also gets the engine's org (as "org" or "accountorg"), cost
 * account and app, its source bill type ("srcbilltype") and its scheme, where it has those fields.
 */
public class CollConfigEngine {
    private static final String CONFIG_ENTITY = "cad_collectconfig";

    private final Long acctOrgId;
    private final Long costAccountId;
    private final Long[] manuOrgs;
    private final Long[] costCenters;
    private final String targetEntity;
    private final Map<String, DynamicObject> acctOrgObjRules;
    private final String appNum;

    private CollConfigEngine(Long acctOrgId, Long costAccountId, Long[] manuOrgs, Long[] costCenters, String targetEntity,
            Map<String, DynamicObject> acctOrgObjRules, String appNum) {
        this.acctOrgId = acctOrgId;
        this.costAccountId = costAccountId;
        this.manuOrgs = manuOrgs;
        this.costCenters = costCenters;
        this.targetEntity = targetEntity;
        this.acctOrgObjRules = acctOrgObjRules;
        this.appNum = appNum;
    }

    /** periodId is not given by any caller and is not read. */
    public static CollConfigEngine buildEngine(Long acctOrgId, Long costAccountId, Long periodId, Long[] manuOrgs,
            Long[] costCenters, String targetEntity, Map<String, DynamicObject> acctOrgObjRules, String appNum) {
        return new CollConfigEngine(acctOrgId, costAccountId, manuOrgs, costCenters, targetEntity, acctOrgObjRules, appNum);
    }

    public TransferResult getTargetDynamicObject(CollectReport collectReport, Collection<Long> mftOrderEntryIds,
            Map<String, Object> collectParamMap) {
        return getTargetDynamicObject(collectReport, mftOrderEntryIds, collectParamMap, new LinkedHashSet<>());
    }

    /** Also adds the id of every scheme read to allCollConfigIds. */
    public TransferResult getTargetDynamicObject(CollectReport collectReport, Collection<Long> mftOrderEntryIds,
            Map<String, Object> collectParamMap, Set<Long> allCollConfigIds) {
        TransferResult result = new TransferResult();
        QFilter filter = new QFilter("targetbill", "=", targetEntity);
        filter.and("org", "=", acctOrgId);
        filter.and("enable", "=", Boolean.TRUE);
        if (appNum != null) {
            filter.and("appnum", "=", appNum);
        }
        for (DynamicObject config : BusinessDataServiceHelper.load(CONFIG_ENTITY, "id", new QFilter[]{filter})) {
            long configId = config.getLong("id");
            allCollConfigIds.add(configId);
            Map<String, String> mapping = new LinkedHashMap<>();
            for (DynamicObject row : config.getDynamicObjectCollection("mapentry")) {
                mapping.put(row.getString("targetfield"), row.getString("srcfield"));
            }
            Map<String, String> ruleMapping = new LinkedHashMap<>();
            DynamicObject rule = acctOrgObjRules == null ? null : acctOrgObjRules.get(config.getString("costobjectrule"));
            if (rule != null) {
                for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                    ruleMapping.put(row.getString("objfield"), row.getString("srcfield"));
                }
            }
            result.getCollConfigMappingMap().put(configId, mapping);
            result.getCollConfigRuleMappingMap().put(configId, ruleMapping);
            Map<DynamicObject, DynamicObject> srcAndTargets = new LinkedHashMap<>();
            for (DynamicObject src : querySources(config.getString("sourcebill.id"), mapping, ruleMapping, mftOrderEntryIds, collectParamMap)) {
                srcAndTargets.put(src, toTarget(src, mapping, configId));
            }
            result.getConfigSrcAndTargetBillMap().put(config, srcAndTargets);
            List<Map<String, Object>> tips = new ArrayList<>();
            if (srcAndTargets.isEmpty()) {
                tips.add(Map.of("tip", String.format(ResManager.loadKDString("归集配置方案【%s】没有取到源单", "CollConfigEngine_0", "macc-cad-business"),
                        config.getString("number"))));
            }
            result.getConfigTransferResultMap().put(config, tips);
            collectReport.logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%1$s】取到源单%2$s行", "CollConfigEngine_1", "macc-cad-business"),
                    config.getString("number"), srcAndTargets.size()));
        }
        return result;
    }

    /** The source rows, flat, each with its id, billno, billtype and, when an entry field is read, entryId and entryseq. */
    private DynamicObjectCollection querySources(String srcEntity, Map<String, String> mapping, Map<String, String> ruleMapping,
            Collection<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        DynamicObjectType srcType = EntityMetadataCache.getDataEntityType(srcEntity);
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "billno"));
        fields.addAll(mapping.values());
        fields.addAll(ruleMapping.values());
        for (String field : new ArrayList<>(fields)) {
            String head = field.split("\\.")[0];
            if (srcType.getEntries().containsKey(head)) {
                fields.add(head + ".id as entryId");
                fields.add(head + ".seq as entryseq");
            }
        }
        List<QFilter> filters = new ArrayList<>();
        String entry = fields.stream().filter(f -> f.endsWith(" as entryId")).map(f -> f.substring(0, f.indexOf('.'))).findFirst().orElse(null);
        if (entry != null && mftOrderEntryIds != null && !mftOrderEntryIds.isEmpty()) {
            filters.add(new QFilter(entry + ".id", "in", mftOrderEntryIds));
        }
        if (collectParamMap != null) {
            collectParamMap.forEach((field, value) -> filters.add(new QFilter(field, value instanceof Collection ? "in" : "=", value)));
        }
        if (srcType.hasProperty("billstatus")) {
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        addInFilter(filters, mapping.get("manuorg"), manuOrgs);
        addInFilter(filters, mapping.get("costcenter"), costCenters);
        if (mapping.containsKey("bizdate")) {
            filters.add(SysParamHelper.getImportTimeScope(acctOrgId, mapping.get("bizdate"), appNum));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(srcEntity, String.join(",", fields), filters.toArray(new QFilter[0]));
        rows.forEach(row -> row.set("billtype", srcEntity));
        return rows;
    }

    private static void addInFilter(List<QFilter> filters, String srcField, Long[] ids) {
        if (srcField != null && ids != null && ids.length > 0) {
            filters.add(new QFilter(srcField, "in", ids));
        }
    }

    private DynamicObject toTarget(DynamicObject src, Map<String, String> mapping, long configId) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        DynamicObject entryRow = null;
        for (Map.Entry<String, String> map : mapping.entrySet()) {
            String[] targetField = map.getKey().split("\\.");
            Object value = src.get(map.getValue());
            if ("billno".equals(map.getKey()) && "billno".equals(map.getValue()) && src.containsProperty("entryseq")) {
                value = value + "-" + src.getString("entryseq");
            }
            if (targetField.length == 1) {
                target.set(targetField[0], value);
                continue;
            }
            if (entryRow == null) {
                entryRow = target.getDynamicObjectCollection(targetField[0]).addNew();
            }
            entryRow.set(targetField[1], value);
        }
        for (String orgField : new String[]{"org", "accountorg"}) {
            if (target.containsProperty(orgField) && !mapping.containsKey(orgField)) {
                target.set(orgField, acctOrgId);
            }
        }
        if (target.containsProperty("costaccount") && costAccountId != null) {
            target.set("costaccount", costAccountId);
        }
        if (target.containsProperty("srcbilltype")) {
            target.set("srcbilltype", src.get("billtype"));
        }
        if (target.containsProperty("collconfig")) {
            target.set("collconfig", configId);
        }
        if (target.containsProperty("appnum")) {
            target.set("appnum", appNum);
        }
        return target;
    }
}
