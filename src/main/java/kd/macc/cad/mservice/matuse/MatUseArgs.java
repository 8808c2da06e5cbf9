package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.common.base.CollectionArgs;

/** What a material usage collection is asked for; entityId names the material usage bill collected into. */
public class MatUseArgs extends CollectionArgs {
    /** 生产订单分录 */
    private List<Long> mftOrderEntryIds = new ArrayList<>();
    private String entityId;

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
