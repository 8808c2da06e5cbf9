/*
 * Prepares the collection conditions that later completion steps read from the shared context. It
 * stores the accounting org's import date scopes and filters the chosen cost centers by the
 * current user's data rules. The permitted set is recorded under the org in acctOrgCostCentersMap.
 * Cost object rules and their grouping of cost centers are then loaded through one of two paths,
 * and the results go into the context maps. The collection config scheme path also loads the
 * dimension-rule mapping and the work center, admin org and business org data; the plain rules
 * path does not. When neither collect parameters nor order entry IDs were given and
 * containNotOrderTypeRule holds, cost objects are generated as well.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 组装归集条件的流程节点
 *
 */
public class CompletionConditionAction extends AbstractCompletionAction {

    private static final Log logger = LogFactory.getLog(CompletionConditionAction.class);

    @Override
    protected void doExecute() {
        CompletionArgs completionArgs = this.getCompletionContext().getCompletionArgs();
        String appNum = completionArgs.getAppNum();
        Long accountOrgId = completionArgs.getAcctOrgId();
        Long org = completionArgs.getAcctOrgId();
        List<Long> costCenterIds = completionArgs.getCostCenterIds();
        List<Long> mftOrderEntryIds = completionArgs.getMftOrderEntryIds();
        Map<String, String> resultInfo = this.getCompletionContext().getResultInfo();

        // The progress total is 26 steps for the "aca" app and 14 otherwise, and this node reports
        // step 1.
        int totalNum = "aca".equals(appNum) ? 26 : 14;

        this.refreshProgress(ResManager.loadKDString("构建条件，归集开始","CompletionConditionAction_0","macc-cad-mservice"), 1, totalNum, false);

        // 构建算法条件
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();
        // The list is kept in the context under the org ID, and the same list is given to the cost
        // center helpers below.
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
        this.getCompletionContext().getOrgImportScopeDate().put(accountOrgId, importScopeDate);
        /*按数据规则过滤当前用户可用的成本中心*/
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId())
                , Collections.singletonList(org), new HashSet<>(costCenterIds), "cad_factnedoutputbill"
                , appNum);
        // If none of the chosen cost centers pass the data rule, the step ends before
        // acctOrgCostCentersMap is filled, so the transfer step then has no org to process.
        if (CadEmptyUtils.isEmpty(enableCostCenters)) {
            return;
        }
        acctOrgCostCentersMap.put(org, new HashSet<>(enableCostCenters));
        // key:规则id，value:规则配置
        Map<String, DynamicObject> rulesMap = null;
        // key:规则id, value:分组后的成本中心Map
        Map<String, List<Long>> costCenterByRules = null;
        // key:成本核算对象ID;value:对象规则ID
        Map<Long, String> dimensionAndRuleMap = null;

        // In the config scheme path the cost centers are grouped by the rules map alone and
        // dimensionAndRuleMap is filled; in the other path the org is passed as well and
        // dimensionAndRuleMap stays null.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);
            /*加载成本中心对应的工作中心、行政组织和业务组织*/
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, this.getCompletionContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, this.getCompletionContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, this.getCompletionContext().getCollectReport());
        } else {
            rulesMap = CostObjectHelper.getRulesMap(org, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(org, enableCostCenters, rulesMap);
        }

        // An empty rules map records a "tip" message in resultInfo and stops, leaving the
        // context's rule maps untouched.
        if (CadEmptyUtils.isEmpty(rulesMap)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则","CompletionConditionAction_4","macc-cad-mservice"), resultInfo);
            return;
        }

        if (!CadEmptyUtils.isEmpty(rulesMap)) {
            this.getCompletionContext().getRulesMap().putAll(rulesMap);
        }
        if (!CadEmptyUtils.isEmpty(costCenterByRules)) {
            this.getCompletionContext().getOrgMethodCostCenters().putAll(costCenterByRules);
        }
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            this.getCompletionContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }

        // Generation runs only when there are no collect parameters and no order entry IDs; it is
        // given the costCenterIds from the args, not the filtered list.
        if (CadEmptyUtils.isEmpty(completionArgs.getCollectParamMap()) && CadEmptyUtils.isEmpty(mftOrderEntryIds)
                && CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)) {
            CostObjectService.generateCostObject(accountOrgId, costCenterIds, completionArgs.getManuOrgs()
                    , null, completionArgs.getAppNum(), this.getCompletionContext().getCollectReport());
        }
    }

    /**
     * 根据控制策略组织成本中心ID
     * @param acctOrgId
     * @param costcenters
     * @param appNum
     * @return
     */
    private Map<Long,Set<Long>> getOrgAndSysImportCostCostCenterMap(Long acctOrgId, Set<Long> costcenters, String appNum,String filterStr,String importType) {
        // Builds a map from accounting org to the selected cost centers whose cad_sysparam row on
        // the costaccumultabpage tab has filterStr equal to importType. A row with no cost center
        // covers the whole org: the selected cost centers that belong to that org are taken.
        Map<Long,Set<Long>> resultMap=new HashMap<>(16);//最终结果集合
        QFilter orgFilter = new QFilter("accountorg", "=", acctOrgId);
        QFilter appFilter = new QFilter("appnum", "=", appNum);
        QFilter tabFilter = new QFilter("tab", "=", "costaccumultabpage");
        DynamicObjectCollection params = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter,"+filterStr
                , new QFilter[]{orgFilter, appFilter, tabFilter});
        // Holds the cost centers whose row has a different type; they are removed from the result
        // afterwards, so a row for a specific cost center outweighs an org-wide row.
        Map<Long,Set<Long>> resultByNotCover=new HashMap<>(16);//不是全部导入的
        for (DynamicObject param : params) {
            Long accountorg = param.getLong("accountorg");
            Long costcenter = param.getLong("costcenter");
            String type = param.getString(filterStr);
            if(!importType.equals(type) && !CadEmptyUtils.isEmpty(costcenter)){
                resultByNotCover.computeIfAbsent(accountorg,k->new HashSet<>()).add(costcenter);
            }
            if(importType.equals(type) && !CadEmptyUtils.isEmpty(costcenter) && costcenters.contains(costcenter)){
                //控制策略是全部导入且成本中心不为空，则去勾选中的成本中心
                resultMap.computeIfAbsent(accountorg,k->new HashSet<>()).add(costcenter);
            }else if(importType.equals(type) && CadEmptyUtils.isEmpty(costcenter)){
                //控制策略是全部导入且成本中心为空，则去该组织下的所有成本中心
                List<Long> costCenterList = getCostCenterByOrg(accountorg);
                // retainAll narrows the passed set in place, so any later rows of this loop see
                // the narrowed set.
                costcenters.retainAll(costCenterList);
                //costcenter是选中的成本中心,其中一个组织下所有被选中的成本中心
                resultMap.computeIfAbsent(accountorg,k->new HashSet<>()).addAll(costcenters);
            }
        }

        //排除成本中心中不是全部导入的
        for (Map.Entry<Long, Set<Long>> res : resultMap.entrySet()) {
            Set<Long> notCovers = resultByNotCover.get(res.getKey());
            Set<Long> values = res.getValue();
            if(notCovers==null || CadEmptyUtils.isEmpty(notCovers) ){
                continue;
            }
            Iterator<Long> it = values.iterator();
            while (it.hasNext()){
                Long costCenterId = it.next();
                if(notCovers.contains(costCenterId)){
                    it.remove();
                }
            }
            resultMap.put(res.getKey(),values);
        }
        return resultMap;
    }

    /**
     * 获取某一个组织下所有的成本中心id为List
     * @param orgId
     * @return
     */
    private List<Long> getCostCenterByOrg(Long orgId){
        List<Long> longList=new ArrayList<>(8);
        QFilter orgFilter = new QFilter("accountorg","=",orgId);
        // Only cost centers with orgduty 4 are returned, at most 9999 keys, with each Object key
        // converted to Long through its string form.
        QFilter orgdutyFilter = new QFilter("orgduty","=",4L);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", new QFilter[]{orgFilter, orgdutyFilter},
                null, 9999);
        for(Object id : ids){
            longList.add(Long.parseLong(id.toString()));
        }
        return longList;
    }

}
