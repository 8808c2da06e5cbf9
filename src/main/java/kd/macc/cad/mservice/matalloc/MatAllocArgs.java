package kd.macc.cad.mservice.matalloc;

import kd.macc.cad.common.base.CollectionArgs;

/** What a material allocation collection is asked for; entityId names the allocation bill collected into. */
public class MatAllocArgs extends CollectionArgs {
    private Long costAccountId;
    private String entityId;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
