package kd.macc.cad.mservice.diycostdriver;

import kd.macc.cad.common.base.CollectionArgs;

/** What a self-defined cost driver collection is asked for. */
public class DiyCostDriverArgs extends CollectionArgs {
    private long costAccountId;

    public long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }
}
