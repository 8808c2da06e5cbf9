package kd.macc.cad.mservice.matalloc;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CollectBillHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProgressHelper;

/**
 * A step of the material allocation collection; setContext comes before execute. The helpers
 * give the steps the cost elements of the bills' materials, the cost objects of the source lines
 * and the allocation bills collected before that changed.
 */
public abstract class AbstractMatAllocAction {
    private MatAllocContext matAllocContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(MatAllocContext matAllocContext) {
        this.matAllocContext = matAllocContext;
    }

    public MatAllocContext getMatAllocContext() {
        return matAllocContext;
    }

    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        ProgressHelper.refreshProgress(matAllocContext.getMatAllocArgs().getProgressId(), opContent, nowComplete, total, isAddNum);
    }

    /** The id in a field of the bill (a reference's id), or 0 when the bill has no such field. */
    protected Long getDynamicPropLong(DynamicObject bill, String prop) {
        return bill.containsProperty(prop) ? bill.getLong(prop) : 0L;
    }

    /** The key of a material's cost elements: material, version, auxiliary property, manufacturing org and day, joined by '@'. */
    protected String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg, Date date) {
        return String.join("@", materialId, String.valueOf(matVersionId), String.valueOf(auxptyId), String.valueOf(manuorg),
                new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    /**
     * The cost element and sub-element of each bill's material on the date ("cad_matelement": the
     * org's setting of the material, else its setting for all materials, material 0), by getStrKey.
     */
    protected Map<String, Pair<Long, Long>> getStringPairMap(Collection<DynamicObject> bills, Date date, Long acctOrgId) {
        QFilter filter = new QFilter("org", "=", acctOrgId).and("effectdate", "<=", date).and("expdate", ">=", date);
        Map<Long, Pair<Long, Long>> byMaterial = new HashMap<>();
        for (DynamicObject setting : QueryServiceHelper.query("cad_matelement", "material,element,subelement", filter.toArray())) {
            byMaterial.put(setting.getLong("material"), new Pair<>(setting.getLong("element"), setting.getLong("subelement")));
        }
        Map<String, Pair<Long, Long>> pairs = new HashMap<>();
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            Long materialId = getDynamicPropLong(bill, "material");
            Pair<Long, Long> pair = byMaterial.getOrDefault(materialId, byMaterial.get(0L));
            if (pair != null) {
                pairs.put(getStrKey(String.valueOf(materialId), getDynamicPropLong(bill, "matversion"), getDynamicPropLong(bill, "auxpty"),
                        getDynamicPropLong(bill, "manuorg"), date), pair);
            }
        }
        return pairs;
    }

    /**
     * The audited cost objects (for the "sca" app unsettled ones) of the given cost centers made
     * for the production order lines that the source lines name through the rule's "probill"
     * field, by order line id; none when the rule has no such field.
     */
    protected Map<Long, DynamicObject> getProBillEntryIdCostObjectMap(Long acctOrgId, List<Long> costCenterIds,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, TreeMap<String, String> ruleMappingMap, String sourceBill, String appNum) {
        Map<Long, DynamicObject> costObjects = new HashMap<>();
        String proBillField = ruleMappingMap.get("probill");
        if (proBillField == null) {
            return costObjects;
        }
        Set<Long> proBillIds = new HashSet<>();
        srcAndTargetBillsMap.keySet().stream().filter(src -> sourceBill.equals(src.getString("billtype")))
                .forEach(src -> proBillIds.add(src.getLong(proBillField)));
        QFilter filter = new QFilter("org", "=", acctOrgId).and("costcenter", "in", costCenterIds).and("probill", "in", proBillIds)
                .and("billstatus", "=", "C");
        if ("sca".equals(appNum)) {
            filter.and("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        }
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,probill,costcenter", filter.toArray())) {
            costObjects.put(costObject.getLong("probill"), costObject);
        }
        return costObjects;
    }

    /**
     * Puts in changeMatAllocMap, by source line id, each allocation bill collected before whose
     * mapped fields or amount differ from the bill its source line now gives; the bill number,
     * which saving prefixes, is not compared.
     */
    protected void dealExistsData(Map<Long, DynamicObject> entryIdAllocMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<Long, DynamicObject> changeMatAllocMap, Set<String> targetFields, String appNum) {
        Set<String> compared = new HashSet<>(targetFields);
        compared.add("useamount");
        compared.remove("billno");
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : srcAndTargetBillsMap.entrySet()) {
            DynamicObject existing = entryIdAllocMap.get(srcAndTarget.getKey().getLong("entryId"));
            DynamicObject target = srcAndTarget.getValue();
            if (existing == null || target == null) {
                continue;
            }
            for (String field : compared) {
                if (!CollectBillHelper.sameValue(existing.get(field), target.get(field))) {
                    changeMatAllocMap.put(srcAndTarget.getKey().getLong("entryId"), existing);
                    break;
                }
            }
        }
    }


    /** The source lines of the source bill by line id; they carry the rule's and the mapping's source fields. */
    protected Map<Long, DynamicObject> getSrcBillEntryIdAndSrcDataMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, String sourceBill,
            Set<String> ruleSrcFields, Set<String> mappingSrcFields) {
        Map<Long, DynamicObject> srcLines = new HashMap<>();
        for (DynamicObject src : srcAndTargetBillsMap.keySet()) {
            if (sourceBill.equals(src.getString("billtype"))) {
                srcLines.put(src.getLong("entryId"), src);
            }
        }
        return srcLines;
    }

    /**
     * The cost object of a source line: the one made for its production order line when the rule
     * names one, else the cost object of the cost center whose rule key the line gives.
     */
    protected DynamicObject getCostObjectBySrcBillInfo(DynamicObject srcBillData, TreeMap<String, String> ruleMappingMap, String sourceBill,
            Map<Long, DynamicObject> entryIdCostObjectMap, Map<String, DynamicObject> costCenterCostObjects) {
        if (srcBillData == null) {
            return null;
        }
        String proBillField = ruleMappingMap.get("probill");
        if (proBillField != null && entryIdCostObjectMap.containsKey(srcBillData.getLong(proBillField))) {
            return entryIdCostObjectMap.get(srcBillData.getLong(proBillField));
        }
        return costCenterCostObjects == null ? null : costCenterCostObjects.get(CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBillData, ruleMappingMap));
    }

    /** The cost account's cost records of the given source lines ("cal_costrecord", with their actual cost), by source line id. */
    protected Map<Long, DynamicObject> getCalCostRecord(Long costAccountId, Set<Long> srcEntryIds) {
        Map<Long, DynamicObject> costRecords = new HashMap<>();
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("srcbillentryid", "in", srcEntryIds);
        for (DynamicObject costRecord : QueryServiceHelper.query("cal_costrecord", "srcbillentryid,actualcost", filter.toArray())) {
            costRecords.put(costRecord.getLong("srcbillentryid"), costRecord);
        }
        return costRecords;
    }
}
