/*
 * Carries one work quantity run's args, rules keyed by string, the bills waiting to be saved, a
 * result map and the add, update and delete counts between the steps.
 */
package kd.macc.cad.mservice.workqty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollConfigContext;

/** The shared state of one work quantity collection run. */
public class WorkQtyContext extends CollConfigContext {
    private WorkQtyArgs workQtyArgs;
    /**
     * Final and created empty, like the bill list and result map, so steps fill these instances in
     * place.
     */
    private final Map<String, DynamicObject> acctOrgObjRules = new HashMap<>();
    /** 待保存的作业数量归集单 */
    private final List<DynamicObject> workQtyCollectBills = new ArrayList<>();
    private final Map<String, String> resultInfo = new HashMap<>();
    /**
     * Plain int counts start at 0.
     */
    private int addNum;
    private int updateNum;
    private int delNum;

    public WorkQtyArgs getWorkQtyArgs() {
        return workQtyArgs;
    }

    public void setWorkQtyArgs(WorkQtyArgs workQtyArgs) {
        this.workQtyArgs = workQtyArgs;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public List<DynamicObject> getWorkQtyCollectBills() {
        return workQtyCollectBills;
    }

    public Map<String, String> getResultInfo() {
        return resultInfo;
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

    public int getDelNum() {
        return delNum;
    }

    public void setDelNum(int delNum) {
        this.delNum = delNum;
    }
}
