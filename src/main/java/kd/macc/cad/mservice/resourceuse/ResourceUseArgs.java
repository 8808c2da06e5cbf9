package kd.macc.cad.mservice.resourceuse;

import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.common.base.CollectionArgs;

/** What a resource usage collection is asked for; entityId names the resource usage bill collected into. */
public class ResourceUseArgs extends CollectionArgs {
    /** 生产工单分录与物料的对应关系 */
    private Map<Long, Long> manuToMaterialMap = new HashMap<>();
    private String entityId;

    public Map<Long, Long> getManuToMaterialMap() {
        return manuToMaterialMap;
    }

    public void setManuToMaterialMap(Map<Long, Long> manuToMaterialMap) {
        this.manuToMaterialMap = manuToMaterialMap;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
