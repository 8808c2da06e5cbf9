package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a resource usage collection is asked for; entityId names the resource usage bill collected into. */
public class ResourceUseArgs {
    private Long acctOrgId;
    private List<Long> costCenterIds = new ArrayList<>();
    private List<Long> manuOrgs = new ArrayList<>();
    /** 生产工单分录与物料的对应关系 */
    private Map<Long, Long> manuToMaterialMap = new HashMap<>();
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

    public Map<Long, Long> getManuToMaterialMap() {
        return manuToMaterialMap;
    }

    public void setManuToMaterialMap(Map<Long, Long> manuToMaterialMap) {
        this.manuToMaterialMap = manuToMaterialMap;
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
