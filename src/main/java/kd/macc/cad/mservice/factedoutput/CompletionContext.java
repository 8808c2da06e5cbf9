/*
 * Holds the shared, mutable state of one completion-output collection run. That state includes the
 * arguments, the counters, caches of rules, cost centers and scope dates, and working lists of
 * bills and cost objects to add, update or delete. Every collection field is created when the
 * context is built and no setter replaces it. Each getter therefore hands back the same live
 * container, and later steps see what earlier steps put in. Only the arguments, the four counters
 * and the continue flag have setters. completionArgs stays null until setCompletionArgs is called,
 * so that call must come before any step reads the arguments.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * Extends the collect-report context and adds only fields and accessors, with no logic of its own.
 */
public class CompletionContext extends CollectReportContext {

    /**
     * 完工参数
     */
    private CompletionArgs completionArgs;

    /**
     * 账簿组织下对应的成本中心
     */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(64);

    /**
     * 成功条数
     */
    private int successNum = 0;
    /**
     * 新增条数
     */
    private int addNum = 0;
    /**
     * 修改条数
     */
    private int updateNum = 0;
    /**
     * 删除条数
     */
    private int delNum = 0;


    /**
     * 当前对象直接成本关联的 完工产出的 数据
     */
    private List<DynamicObject> factnedBills = new ArrayList<>(200);

    /**
     * 当前对象直接成本关联的 完工产出的 需要修改的数据
     */
    private List<DynamicObject> updateFactnedBills = new ArrayList<>(8);

    /**
     * 当前对象直接成本关联的 完工产出的 需要删除的数据
     */
    private List<DynamicObject> delFactnedBills = new ArrayList<>(8);

    /**
     * 当已有当前对象，而不存在直接成本是返回的提示信息
     */
    private Map<String, String> resultInfo = new HashMap<>(16);

    /**
     * 按主项转换规则缓存 key:转换规则编码
     */
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512);


    /**
     * 存放账簿组织下 的方案的 归集成本中心 key为核算维度编码 value为成本中心id集合
     */
    private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32);

    /**
     * 存放账簿组织下 的方案的 归集成本范围 key为账簿组织的id， value为成本范围列表  为了同一组织下 满足 多范围条件查询
     */
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = Maps.newHashMapWithExpectedSize(32);

    /**
     * 按主产品组生成的成本对象数据。    key:创建的主产品组,value:生成的数据分录产品（去重）
     */
    private Map<Long, Set<DynamicObject>> productGroupAndMatMap = Maps.newHashMapWithExpectedSize(32);

    /**
     * 主产品或分配定价的成本对象 缓存相同成本对象信息      key:(主)成本对象,value即按下列优先级判断（从上到下）使用信息，保留一个（原则上使用后面的key，后面的更准）
     * 成本对象的计算资源和成本中心
     * 本次归集存在的单据中的   计算资源和成本中心    有上游（对于已经生成的，因为是分配定价）
     * 已存在的    计算资源和成本中心
     */
    private Map<Long, DynamicObject> generateCostObjectMap = Maps.newHashMapWithExpectedSize(128);
    /**
     * 成本对象"成本中心-计算资源"缓存，用于判断当前成本对象是否已经存在
     */
    private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);

    /**
     * 成本对象更新时会先删除成本对象,这里提前放到这个容器
     */
    private List<DynamicObject> needDelCostObjects = Lists.newArrayListWithExpectedSize(10);

    /**
     * 本次所有归集到的合法数据
     */
    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);
    /**
     * 需要更新的成本对象
     */
    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    private List<DynamicObject> productGroups = Lists.newArrayListWithExpectedSize(16);
    /**
     * pgMainMap and groupMainObjMap have no access modifier, so code in this package can read or
     * even replace them directly, not only through their getters.
     */
    Map<String, DynamicObject> pgMainMap = Maps.newHashMapWithExpectedSize(8);

    Map<Long, Long> groupMainObjMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 单据归集配置下 的 原始单据与目标单据的映射关系
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();

    /**
     * 用于完工匹配 cc_costdimension 成本维度(成本维度categoryid) 核算维度规则(分录物料细分类id=成本维度id)
     * key为核算维度id，value为成本维度id
     */
    private Map<Long,String> dimensionAndRuleMap = Maps.newHashMap();

    /**
     * 业务单据映射缓存，key为核算维度id，value中的key和value分别为源表单和目标单据类型映射
     */
    private Map<Long,Map<String,String>> collConfigMappingMap = Maps.newHashMap();

    /**
     * 业务单据映射规则构建，value中的key和value与业务单据映射属性一致
     */
    private Map<Long,Map<String,String>> collConfigRuleMappingMap = Maps.newHashMap();

    /**
     * 本次归集单据数据
     */
    private List<DynamicObject> wwCompletions = new ArrayList<>();

    /**
     * 本次归集分录费用归集
     */
    private List<DynamicObject> feeAbsorbs = new ArrayList<>();

    /**
     * Returns the map itself, not a copy, so entries a caller adds stay in the context for later
     * steps.
     */
    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public List<DynamicObject> getCostObjects() {
        return costObjects;
    }

    public List<DynamicObject> getUpdateCostObjects() {
        return updateCostObjects;
    }

    public List<DynamicObject> getProductGroups() {
        return productGroups;
    }

    public Map<String, DynamicObject> getPgMainMap() {
        return pgMainMap;
    }

    public Map<Long, Long> getGroupMainObjMap() {
        return groupMainObjMap;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    public List<DynamicObject> getNeedDelCostObjects() {
        return needDelCostObjects;
    }

    /**
     * Keeps one DynamicObject per cost-object id, and a put under an id already present replaces
     * the earlier value, which is how only one entry per cost object is retained.
     */
    public Map<Long, DynamicObject> getGenerateCostObjectMap() {
        return generateCostObjectMap;
    }

    /**
     * Returns null until setCompletionArgs has run; the diff action dereferences the result
     * without a null check.
     */
    public CompletionArgs getCompletionArgs() {
        return completionArgs;
    }

    public void setCompletionArgs(CompletionArgs completionArgs) {
        this.completionArgs = completionArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public Map<String, String> getResultInfo() {
        return resultInfo;
    }

    /**
     * Starts as true and changes only through setContinueExecute; nothing in this class reads it.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    /**
     * 是否继续执行，true-是  false-否
     */

    private boolean continueExecute = true;

    /**
     * The counters start at zero and have no increment method, so a step adds to one by reading it
     * and setting the sum, e.g. setAddNum(getAddNum() + 3) raises 2 to 5.
     */
    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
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

    /**
     * The bill list and its update and delete lists are separate containers; this class never
     * removes a bill from getFactnedBills when it is placed in the other two.
     */
    public List<DynamicObject> getFactnedBills() {
        return factnedBills;
    }

    public List<DynamicObject> getUpdateFactnedBills() {
        return updateFactnedBills;
    }

    public List<DynamicObject> getDelFactnedBills() {
        return delFactnedBills;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    /**
     * These getters appear above the fields they read, but Java runs all field initializers before
     * any method can be called on the instance, so both lists already exist here.
     */
    public List<DynamicObject> getGenerateCostObjectBills() {
        return generateCostObjectBills;
    }

    public List<DynamicObject> getGenerateCostObjectBillsForProductGroup() {
        return generateCostObjectBillsForProductGroup;
    }


    public Map<Long, Set<DynamicObject>> getProductGroupAndMatMap() {
        return productGroupAndMatMap;
    }

    /**
     * 按配置分组 存放的当前归集的单据
     */
    private List<DynamicObject> generateCostObjectBills = new ArrayList<>(200);

    /**
     * 按主产品组生成的成本对象数据
     */
    private List<DynamicObject> generateCostObjectBillsForProductGroup = new ArrayList<>(200);

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    /**
     * 完工单据业务规则映射关系
     */
    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    /**
     * wwCompletions and feeAbsorbs start empty with default capacity, unlike most other lists here
     * that carry a size hint.
     */
    public List<DynamicObject> getWwCompletions() {
        return wwCompletions;
    }

    public List<DynamicObject> getFeeAbsorbs() {
        return feeAbsorbs;
    }
}
