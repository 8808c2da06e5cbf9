/*
 * Shares one run's args, its prepared inputs and its outputs between collect, the import action
 * and the result builder. The collection fields are final and created empty, so every party fills
 * the same instances through the getters instead of replacing them.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollConfigContext;

/** The shared state of one resource usage collection run. */
public class ResourceUseContext extends CollConfigContext {
    private ResourceUseArgs resourceUseArgs;
    /** 成本中心，key:核算组织id + 计算方法 */
    private final Map<String, List<Long>> orgMethodCostCenters = new HashMap<>();
    /** 已归集的单据，key:源单行id，value:资源耗用量归集单id */
    private final Map<Long, Long> entryIdIdMap = new HashMap<>();
    /**
     * Bills passed together to one save operation; an empty list skips the save.
     */
    private final List<DynamicObject> importBillList = new ArrayList<>();
    /**
     * Ids deleted before the save; as a set, an id added twice is deleted once.
     */
    private final Set<Long> needDelIdSet = new HashSet<>();
    private final Map<String, String> responseInfo = new HashMap<>();
    /**
     * Boxed counts start at 0 rather than null.
     */
    private Integer addCount = 0;
    private Integer updateCount = 0;
    private Integer delCount = 0;

    public ResourceUseArgs getResourceUseArgs() {
        return resourceUseArgs;
    }

    public void setResourceUseArgs(ResourceUseArgs resourceUseArgs) {
        this.resourceUseArgs = resourceUseArgs;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<Long, Long> getEntryIdIdMap() {
        return entryIdIdMap;
    }

    public List<DynamicObject> getImportBillList() {
        return importBillList;
    }

    public Set<Long> getNeedDelIdSet() {
        return needDelIdSet;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public Integer getAddCount() {
        return addCount;
    }

    public void setAddCount(Integer addCount) {
        this.addCount = addCount;
    }

    public Integer getUpdateCount() {
        return updateCount;
    }

    public Integer getDelCount() {
        return delCount;
    }

    public void setDelCount(Integer delCount) {
        this.delCount = delCount;
    }
}
