/*
 * Holds the state shared by one material allocation run, created fresh by
 * MatAllocCollection.collect. collect fills the cost center, dimension rule and transfer maps
 * once, then clears and refills entryIdAllocMap before each method step. Each step removes the
 * collected lines it handles from that map and appends its new and updated bills and their counts.
 * collect sets delNum last. The collections are final and created here, so callers fill them in
 * place through their getters rather than replacing them.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollConfigContext;

/** The shared state of one material allocation collection run. */
public class MatAllocContext extends CollConfigContext {
    private MatAllocArgs matAllocArgs;
    private final Map<String, String> responseInfo = new HashMap<>();
    /** 成本中心，key:核算组织id + 计算方法 */
    private final Map<String, List<Long>> orgMethodCostCentersMap = new HashMap<>();
    /** key:成本核算维度id，value:维度规则 */
    private final Map<Long, String> dimensionAndRuleMap = new HashMap<>();
    /** 已有的材料耗用分配单，key:源单行id */
    private final Map<Long, DynamicObject> entryIdAllocMap = new HashMap<>();
    /**
     * Bills to insert and bills to update; each method step appends to these, so they gather the
     * results of all steps in run order.
     */
    private final List<DynamicObject> needAddList = new ArrayList<>();
    private final List<DynamicObject> needUpdateList = new ArrayList<>();
    /**
     * addNum and updateNum are running totals: each step adds its own counts to the current value
     * rather than overwriting it.
     */
    private int addNum;
    private int updateNum;
    /**
     * Set once by collect to the number of bills the delete call removed.
     */
    private int delNum;

    public MatAllocArgs getMatAllocArgs() {
        return matAllocArgs;
    }

    public void setMatAllocArgs(MatAllocArgs matAllocArgs) {
        this.matAllocArgs = matAllocArgs;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public Map<String, List<Long>> getOrgMethodCostCentersMap() {
        return orgMethodCostCentersMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    /**
     * Returns the live map: removals by a step change what later code in that same step sees,
     * until collect refills it for the next step.
     */
    public Map<Long, DynamicObject> getEntryIdAllocMap() {
        return entryIdAllocMap;
    }

    public List<DynamicObject> getNeedAddList() {
        return needAddList;
    }

    public List<DynamicObject> getNeedUpdateList() {
        return needUpdateList;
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
