package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Product groups ("cad_productgroup"): the cost objects of a main product's order row and of the
 * rows under it. A group is found by its org and main product material; the weight of a row under
 * the main row is its material's quantity in the main row's BOM.
 */
public final class CostObjectProductGroupHelper {
    private static final String PRODUCT_GROUP = "cad_productgroup";

    private CostObjectProductGroupHelper() {
    }

    /** The org's groups of the given main materials, by main material id. */
    public static Map<String, DynamicObject> getProductGruopMainMatMap(String orgId, Set<Object> mainMatIds) {
        Map<String, DynamicObject> groups = new HashMap<>();
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and("mainmaterial", "in", mainMatIds);
        for (DynamicObject group : BusinessDataServiceHelper.load(PRODUCT_GROUP, "id", filter.toArray())) {
            groups.put(group.getString("mainmaterial.id"), group);
        }
        return groups;
    }

    /** The cost objects of the given order rows and cost centers that are in no group yet, by order row id. */
    public static Map<Long, DynamicObject> getExistCostObjectNoGroup(Set<Long> proBillEntryIds, List<Long> costCenterIds) {
        Map<Long, DynamicObject> costObjects = new HashMap<>();
        QFilter filter = new QFilter("probill", "in", proBillEntryIds).and("costcenter", "in", costCenterIds).and("productgroup", "=", 0L);
        for (DynamicObject costObject : BusinessDataServiceHelper.load("cad_costobject", "id", filter.toArray())) {
            costObjects.put(costObject.getLong("probill"), costObject);
        }
        return costObjects;
    }

    /** Each main row's BOM quantities, by "main row entry id@material id". */
    public static Map<String, BigDecimal> getProBillBomComp(DynamicObjectCollection mainMatRows) {
        Map<String, BigDecimal> bomComp = new HashMap<>();
        for (DynamicObject mainRow : mainMatRows) {
            DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(mainRow.getLong("bomid"), "bd_bom");
            if (bom != null) {
                bom.getDynamicObjectCollection("entryentity").forEach(item ->
                        bomComp.put(mainRow.getLong("entryId") + "@" + item.getLong("material.id"), item.getBigDecimal("qty")));
            }
        }
        return bomComp;
    }

    /**
     * The group of a main row and the rows under it (main row first): the one of its main material,
     * else a new one added to pgMainMap; weightMap takes each row's BOM quantity by its entry id.
     */
    public static DynamicObject getOrCreatPg(Map<String, DynamicObject> pgMainMap, Map.Entry<Long, List<DynamicObject>> entryIdGroup,
            Map<String, BigDecimal> proBillBomComp, String orgId, Map<Long, BigDecimal> weightMap) {
        DynamicObject mainRow = entryIdGroup.getValue().get(0);
        String mainMaterial = mainRow.getString("material");
        DynamicObject group = pgMainMap.computeIfAbsent(mainMaterial, material -> {
            DynamicObject newGroup = BusinessDataServiceHelper.newDynamicObject(PRODUCT_GROUP);
            newGroup.set("id", DB.genLongId(PRODUCT_GROUP));
            newGroup.set("org", Long.valueOf(orgId));
            newGroup.set("mainmaterial", mainRow.get("material"));
            return newGroup;
        });
        for (DynamicObject row : entryIdGroup.getValue().subList(1, entryIdGroup.getValue().size())) {
            BigDecimal weight = proBillBomComp.get(entryIdGroup.getKey() + "@" + row.getString("material"));
            if (weight != null) {
                weightMap.put(row.getLong("entryId"), weight);
            }
        }
        return group;
    }

    /** The groups, saved, each new one numbered. */
    public static List<DynamicObject> dealProductGroup(Map<String, DynamicObject> pgMainMap) {
        List<DynamicObject> groups = new ArrayList<>(pgMainMap.values());
        for (DynamicObject group : groups) {
            String number = group.getString("number");
            if (number == null || number.isEmpty()) {
                group.set("number", CodeRuleServiceHelper.getNumber(PRODUCT_GROUP, group, group.getString("org.id")));
            }
        }
        SaveServiceHelper.save(groups.toArray(new DynamicObject[0]));
        return groups;
    }
}
