/*
 * A mutable holder of arguments that each collection reads. The two lists start empty, so their
 * getters return non-null values unless a setter is given null; acctOrgId, appNum and progressId
 * start as null.
 */
package kd.macc.cad.common.base;

import java.util.ArrayList;
import java.util.List;

/** What every collection is asked for: the accounting org, its cost centers and manufacturing orgs, the app and the progress record. */
public class CollectionArgs {
    private Long acctOrgId;
    private List<Long> costCenterIds = new ArrayList<>();
    private List<Long> manuOrgs = new ArrayList<>();
    private String appNum;
    private String progressId;

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        // Stores the given list itself, so later changes the caller makes to that list show here.
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
