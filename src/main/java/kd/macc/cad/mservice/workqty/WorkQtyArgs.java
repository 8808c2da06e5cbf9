package kd.macc.cad.mservice.workqty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What a work quantity collection is asked for; the import step adds the ids of the configs it used. */
public class WorkQtyArgs {
    private long acctOrgId;
    private List<Long> costCenterIds = new ArrayList<>();
    private List<Long> manuOrgs = new ArrayList<>();
    private String appNum;
    private String progressId;
    private final Set<Long> collectConfigIds = new HashSet<>();

    public long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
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

    public Set<Long> getCollectConfigIds() {
        return collectConfigIds;
    }
}
