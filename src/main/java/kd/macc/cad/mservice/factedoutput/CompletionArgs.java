package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.macc.cad.common.base.CollectionArgs;

/** What a completion collection is asked for: besides the common args, the order lines and collect parameters it is limited to. */
public class CompletionArgs extends CollectionArgs {
    /** 生产工单分录 */
    private List<Long> mftOrderEntryIds = new ArrayList<>();
    private Map<String, Object> collectParamMap = new HashMap<>();

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }

    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }
}
