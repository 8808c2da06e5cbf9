/*
 * Mutable holder for one cost update run. The Boolean flags stay null until set, and the source
 * cost type id stays 0. Some fields can only be written here.
 */
package kd.macc.cad.common.dto;

import java.util.List;

import kd.bos.context.RequestContext;

/** What a cost update runs on: the update bills, their source cost type and how to key the costs. */
public class UpdateParam {
    private RequestContext rc;
    private String pageId;
    private Boolean quickUpdateFlag;
    private Boolean isPurMat;
    private long srcCostTypeId;
    /**
     * The getter hands back the same list the setter received, so a change made through either
     * side shows on the other.
     */
    private List<Long> updatBillIds;
    private Boolean isConfigUpdate;
    private Boolean isTrackUpdate;

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setQuickUpdateFlag(Boolean quickUpdateFlag) {
        this.quickUpdateFlag = quickUpdateFlag;
    }

    public void setIsPurMat(Boolean isPurMat) {
        this.isPurMat = isPurMat;
    }

    public long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public List<Long> getUpdatBillIds() {
        return updatBillIds;
    }

    public void setUpdatBillIds(List<Long> updatBillIds) {
        this.updatBillIds = updatBillIds;
    }

    public void setIsConfigUpdate(Boolean isConfigUpdate) {
        this.isConfigUpdate = isConfigUpdate;
    }

    /**
     * This can return null when the setter was never called, so unboxing the value straight into a
     * boolean would throw a NullPointerException.
     */
    public Boolean getIsTrackUpdate() {
        return isTrackUpdate;
    }

    public void setIsTrackUpdate(Boolean isTrackUpdate) {
        this.isTrackUpdate = isTrackUpdate;
    }
}
