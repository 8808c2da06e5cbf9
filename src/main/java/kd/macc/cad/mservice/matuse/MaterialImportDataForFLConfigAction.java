/*
 * Collects material-use data for every collection config whose calmethod equals
 * CostObjectEnum.BIZTYPE_FL, taking all of its inputs from the shared MatUseContext. It first
 * fetches the org's cost centers for that method and returns at once if there are none. Otherwise
 * it stores them on the collect report and walks the configs, skipping those with another method
 * and those without a dimension rule. Each remaining config gets its cost-object field list, its
 * existing cost objects and a call to the inherited getMaterialUseBill, with counts logged and
 * progress refreshed around that call.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MaterialImportDataForFLConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(MaterialImportDataForFLConfigAction.class);
    @Override
    protected void doExecute() {

        MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        // Each value maps a source bill to its target bill; only its keys are counted here before
        // the whole map is passed on.
        Map<DynamicObject,Map<DynamicObject,DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long,String> dimensionAndRuleMap = this.getMatUseContext().getDimensionAndRuleMap();

        // 获取配置方案关系数据集合
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();

        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getMatUseContext().getCollConfigRuleMappingMap();


        // 获取当前核算组织分类法下的所有成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
        // The key is the org id followed directly by the method value with no separator, so it
        // must match how getOrgMethodCostCenters was filled.
        List<Long> flCostCenters = this.getMatUseContext().getOrgMethodCostCenters().get(key);
        // Returning here also skips setting the report's cost-center list and the final progress
        // refresh.
        if (CadEmptyUtils.isEmpty(flCostCenters)) {
            logger.info("核算组织:{},没有分类法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        this.getMatUseContext().getCollectReport().setFlCostCenters(flCostCenters);

        // 遍历归集配置方案，处理数据
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            // 判断配置方案的计算方法是否为分类法
            if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                // Constant-first equals skips a config with a null calmethod instead of throwing.
                continue;
            }

            // A matching config gets refreshes with steps 1 and 3 here and step 5 when done; a
            // config skipped for lacking a dimension gets only the first two.
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MaterialImportDataForFLConfigAction_14", "macc-cad-mservice"),config.getString("number")), 1, 0, true);

            // 刷新进度
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MaterialImportDataForFLConfigAction_15", "macc-cad-mservice"),
                    config.getString("number")), 3, 0, false);

            // 获取源单与目标单的数据映射
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            // 提示：查询xxxx单数据
            this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForFLConfigAction_12", "macc-cad-mservice"),sourcebillName));

            // 检查项：获取到xxx单【n】条数据。
            this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MaterialImportDataForFLConfigAction_13", "macc-cad-mservice"),sourcebillName,
                    srcBills.size()));

            // 获取配置关联的成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 提示：没有成本核算对象维度，归集结束
                this.getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForFLConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "MaterialImportDataForFLConfigAction_8", "macc-cad-mservice"),config.getString("number")));
                continue;
            }

            // 组装核算对象的查询字段
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            // The TreeMap copy sorts the rule keys, so keys b and a give the field list "a,b"; a
            // config id missing from the rule map makes the TreeMap constructor throw
            // NullPointerException.
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // Existing cost objects are reloaded for each config because the field list can
            // differ, and the lookup is always limited to this org and its cost centers.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, flCostCenters, costObjectFields, matUseArgs.getAppNum());

            // 获取配置方案的映射关系
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 处理源单数据
            this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataForFLConfigAction_10", "macc-cad-mservice"),config.getString("number")));

            // The id-entry map and the existing bill numbers are the same context objects on every
            // call, so any change getMaterialUseBill makes to them carries over to later configs;
            // only the size of the returned list is used here.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, flCostCenters, config,
                    srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, this.getMatUseContext().getIdEntryIdCompleteMap(), this.getMatUseContext().getExistBillNos(),
                    sourcebill, matUseArgs.getAppNum());

            // 检查项：归集数据【n】条。
            this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "MaterialImportDataForFLConfigAction_11", "macc-cad-mservice"),materialBills.size()));

            // The closing refresh after the loop uses step 13 and runs even when no config
            // matched.
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MaterialImportDataForFLConfigAction_16", "macc-cad-mservice"), config.getString("number")), 5, 0, true);

        }
        // 刷新进度
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "MaterialImportDataForFLConfigAction_17", "macc-cad-mservice"), 13, 0,false);
    }
}
