/*
 * Holds the state of one planned output collection run. PlannedOutputCollection creates it, sets
 * the args and collect report, and fills the cost center, rule, dimension and import scope maps
 * before any step runs. It then hands the context to each step through setContext. The steps fill
 * the log map, queue bills in planOutPutBills and raise the three counters, and the context is
 * then passed to the report and result builder.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollConfigContext;
import kd.macc.cad.common.dto.MftOrderLog;

/** The shared state of one planned output collection run. */
public class PlannedContext extends CollConfigContext {
    private PlannedArgs plannedArgs;
    private final Map<String, String> responseInfo = new HashMap<>();
    /** 核算组织下的成本中心 */
    private final Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>();
    /** 成本中心，key:核算组织id + 计算方法 */
    private final Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>();
    /** 成本对象规则，key:规则编码 */
    private final Map<String, DynamicObject> acctOrgObjRules = new HashMap<>();
    /** key:成本核算维度id，value:维度规则 */
    private final Map<Long, String> dimensionAndRuleMap = new HashMap<>();
    /**
     * PlannedOutputCollection puts one entry here, keyed by the accounting org id, holding the
     * import scope dates from the cost parameters.
     */
    private final Map<Long, List<Map<String, Date>>> orgImportScopeDate = new HashMap<>();
    /** 工单变更和拆分日志，key:源单id-分录id */
    private final Map<String, Set<MftOrderLog>> createPlanDataByLogMap = new HashMap<>();
    /** 待保存的计划产量归集单 */
    private final List<DynamicObject> planOutPutBills = new ArrayList<>();
    /**
     * Counts new bills: completion bill imports add the number made, each order log bill adds one,
     * and getPlannedBillBySrcBill adds the new ones among the bills it returns.
     */
    private int addNum;
    /**
     * Raised by getPlannedBillBySrcBill by its returned bills less the new ones; for example, 5
     * returned with 3 new adds 2 here.
     */
    private int updateNum;
    /**
     * Raised by the count that deletePlannedBillForNoSource answers.
     */
    private int delNum;

    public PlannedArgs getPlannedArgs() {
        return plannedArgs;
    }

    public void setPlannedArgs(PlannedArgs plannedArgs) {
        this.plannedArgs = plannedArgs;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public Map<String, Set<MftOrderLog>> getCreatePlanDataByLogMap() {
        return createPlanDataByLogMap;
    }

    public List<DynamicObject> getPlanOutPutBills() {
        return planOutPutBills;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(int updateNum) {
        this.updateNum = updateNum;
    }

    public int getDelNum() {
        return delNum;
    }

    public void setDelNum(int delNum) {
        this.delNum = delNum;
    }
}
