/*
 * Builds the collection conditions for a material-usage run. It reads the accounting org, cost
 * centers and production order entries from the context arguments, filters the cost centers by the
 * user's data rules, and groups them by cost object rule. The groups, the rules and the import
 * scope dates are written back into the shared context for later actions. If there are neither
 * order entries nor cost centers, it reports a tip, ends the progress and sets the context to
 * stop. With the collection config scheme on, it also fills the collection report with work
 * center, admin org, business org and per-business-type cost centers.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 制造集成---构造条件
 */
public class MaterialConditionAction extends AbstractMatUseAction {

    private static final Log logger = LogFactory.getLog(MaterialConditionAction.class);

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        String appNum = matUseArgs.getAppNum();
        // Total number of progress steps: 24 for the app number "aca" and 21 otherwise. The
        // refresh below reports step 1 of that total.
        int totalNum = "aca".equals(appNum) ? 24 : 21;
        refreshProgress(ResManager.loadKDString("构建条件，归集开始", "MaterialConditionAction_2", "macc-cad-mservice", new Object[0]), 1, totalNum, false);

        //核算组织
        Long accountOrgId = matUseArgs.getAcctOrgId();
        //成本中心
        List<Long> costCenterIds = matUseArgs.getCostCenterIds();
        //生产订单分录
        List<Long> mftOrderEntryIds = matUseArgs.getMftOrderEntryIds();

        // Messages placed in this map are the tips returned to the caller.
        Map<String, String> responseInfo = getMatUseContext().getResponseInfo();

        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getMatUseContext().getOrgMethodCostCenters();
        // Stops only when both lists are empty; either one is enough to go on. It reports progress
        // -1 and sets continueExecute to false so that later actions do not run.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(costCenterIds)) {
            logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。", "MaterialConditionAction_0", "macc-cad-mservice", new Object[0]), responseInfo);
            refreshProgress(ResManager.loadKDString("操作完成，归集结束", "MaterialConditionAction_3", "macc-cad-mservice", new Object[0]), -1, 0, false);
            getMatUseContext().setContinueExecute(false);
            return;
        }
        // 应用成本核算对象数据权限
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(accountOrgId)
                , Sets.newHashSet(costCenterIds), matUseArgs.getEntityId(), appNum);
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        Map<Long, String> dimensionAndRuleMap = null;
        // 获取引入范围起始日期
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
        // Saved per accounting org before the branch, so both rule paths and later actions can
        // read the same date ranges.
        getMatUseContext().getOrgImportScopeDate().put(accountOrgId, importScopeDate);
        // Chooses how rules are looked up and grouped. Only this path fills dimensionAndRuleMap
        // and the collection report; in the other path dimensionAndRuleMap stays null.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);

            // 将工作中心、行政组织及业务组织信息记入归集报告
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
            // These report calls use the unfiltered costCenterIds, not enableCostCenters.
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());

            // 按业务类型把成本中心记入归集报告
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            // Each lookup key is the org id followed by a business-type value. A type with no
            // matching group leaves that report setter uncalled.
            List<Long> reProduceCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                getMatUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> fpCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(fpCostCenters)) {
                getMatUseContext().getCollectReport().setFpCostCenters(fpCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> pzCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(pzCostCenters)) {
                getMatUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> flCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(flCostCenters)) {
                getMatUseContext().getCollectReport().setFlCostCenters(flCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> cuCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(cuCostCenters)) {
                getMatUseContext().getCollectReport().setCuCostCenters(cuCostCenters);
            }

        } else {
            // This path uses the grouping overload that also takes the org id.
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }

        // Returns with only a tip. Unlike the earlier exit, it leaves continueExecute and the
        // progress unchanged.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "MaterialConditionAction_1", "macc-cad-mservice", new Object[0]), responseInfo);
            return;
        }

        //按规则分组的成本中心存入上下文
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);

        // Adds to the context maps without replacing them, so existing entries for other keys
        // remain.
        getMatUseContext().getRulesMap().putAll(rulesMap);
        // The check covers the null left by the branch without the config scheme.
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            getMatUseContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }

        //规则维度里不止是生产订单时，生成成本核算对象
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)) {
            // Cost objects are generated only when there are no order entries and some rule
            // dimension is not order-based. The call gets the unfiltered cost centers, the
            // manufacturing orgs and null as its fourth argument.
            CostObjectService.generateCostObject(accountOrgId, costCenterIds, matUseArgs.getManuOrgs(), null, appNum, getMatUseContext().getCollectReport());
        }

    }


}
