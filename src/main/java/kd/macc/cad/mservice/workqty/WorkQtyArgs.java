package kd.macc.cad.mservice.workqty;

import java.util.HashSet;
import java.util.Set;

import kd.macc.cad.common.base.CollectionArgs;

/** What a work quantity collection is asked for; the import step adds the ids of the configs it used. */
public class WorkQtyArgs extends CollectionArgs {
    private final Set<Long> collectConfigIds = new HashSet<>();

    public Set<Long> getCollectConfigIds() {
        return collectConfigIds;
    }
}
