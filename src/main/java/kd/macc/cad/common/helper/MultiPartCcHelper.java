package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Cost objects whose data comes from more than one cost center ("multipartcc"). */
public final class MultiPartCcHelper {
    private MultiPartCcHelper() {
    }

    /** Marks the cost objects met with two or more cost centers; each item is "costObjectId@costCenterId". */
    public static void resolveMultipartCc(Set<String> costObjCcSet) {
        Map<Long, Set<String>> costCentersByObject = new HashMap<>();
        for (String costObjCc : costObjCcSet) {
            String[] split = costObjCc.split("@");
            costCentersByObject.computeIfAbsent(Long.parseLong(split[0]), k -> new HashSet<>()).add(split[1]);
        }
        costCentersByObject.values().removeIf(costCenters -> costCenters.size() < 2);
        if (costCentersByObject.isEmpty()) {
            return;
        }
        DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject", "id,multipartcc",
                new QFilter("id", "in", costCentersByObject.keySet()).toArray());
        for (DynamicObject costObject : costObjects) {
            costObject.set("multipartcc", Boolean.TRUE);
        }
        SaveServiceHelper.save(costObjects);
    }
}
