package kd.macc.cad.mservice.diycostdriver;

import java.util.ArrayList;
import java.util.List;

/** What a self-defined cost driver collection is asked for. */
public class DiyCostDriverArgs {
    private long acctOrgId;
    private long costAccountId;
    private List<Long> costCenterIds = new ArrayList<>();
    private List<Long> manuOrgs = new ArrayList<>();
    private String appNum;
    private String progressId;

    public long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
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
}
