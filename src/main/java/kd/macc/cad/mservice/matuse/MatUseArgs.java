package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;

/** What a material usage collection is asked for; entityId names the material usage bill collected into. */
public class MatUseArgs {
    private Long acctOrgId;
    private List<Long> costCenterIds = new ArrayList<>();
    private List<Long> manuOrgs = new ArrayList<>();
    /** 生产订单分录 */
    private List<Long> mftOrderEntryIds = new ArrayList<>();
    private String entityId;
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
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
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
