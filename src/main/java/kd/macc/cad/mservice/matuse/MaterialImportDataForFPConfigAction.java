/*
 * Collects material-use data for each collection config whose calmethod equals
 * CostObjectEnum.BIZTYPE_SO, reading every input from the shared MatUseContext. It looks up the
 * org's cost centers under that method value and ends immediately when the list is empty.
 * Otherwise it records them on the collect report and loops over all configs, passing over those
 * with another method or with no dimension rule. For each remaining config it derives the
 * cost-object field list, loads the existing cost objects and calls the inherited
 * getMaterialUseBill, logging counts and refreshing progress along the way.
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

public class MaterialImportDataForFPConfigAction extends BaseImportDataAction{

    private Log logger = LogFactory.getLog(MaterialImportDataForFPConfigAction.class);
    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        // Keyed by config; each value pairs source bills with target bills, and only the
        // source-bill count is read here before the map is handed on whole.
        Map<DynamicObject,Map<DynamicObject,DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext().getConfigSrcAndTargetBillsMap();

        Map<Long,String> dimensionAndRuleMap = this.getMatUseContext().getDimensionAndRuleMap();

        // 获取配置方案关系数据集合
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();

        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getMatUseContext().getCollConfigRuleMappingMap();

        // 获取当前核算组织分批法下的所有成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
        // The key joins the org id and the BIZTYPE_SO value with no separator, so it has to match
        // the key format used when getOrgMethodCostCenters was filled.
        List<Long> fpCostCenters = this.getMatUseContext().getOrgMethodCostCenters().get(key);
        // An early return leaves the report's cost-center list unset and skips the final progress
        // refresh.
        if (CadEmptyUtils.isEmpty(fpCostCenters)) {
            logger.info("核算组织:{},没有分批法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        this.getMatUseContext().getCollectReport().setFpCostCenters(fpCostCenters);

        // 遍历归集配置方案，处理数据
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            // 判断配置方案的计算方法是否为分批法
            if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                // Because the constant is the receiver of equals, a config whose calmethod is null
                // is skipped without an exception.
                continue;
            }

            // Steps 1 and 3 open each matching config and step 5 closes it; a config dropped for
            // lacking a dimension stops after the first two.
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MaterialImportDataForFPConfigAction_14", "macc-cad-mservice"),config.getString("number")), 1, 0, true);

            // 刷新进度
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MaterialImportDataForFPConfigAction_15", "macc-cad-mservice"),
                    config.getString("number")), 3, 0, false);

            // 获取源单与目标单的数据映射
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            // 提示：查询xxxx单数据
            this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForFPConfigAction_12", "macc-cad-mservice"),sourcebillName));

            // 检查项：获取到xxx单【n】条数据。
            this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MaterialImportDataForFPConfigAction_13", "macc-cad-mservice"),sourcebillName,
                    srcBills.size()));

            // 获取配置关联的成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 提示：没有成本核算对象维度，归集结束
                this.getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForFPConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "MaterialImportDataForFPConfigAction_8", "macc-cad-mservice"),config.getString("number")));
                continue;
            }

            // 组装核算对象的查询字段
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            // Copying into a TreeMap sorts the rule keys, so keys b and a yield the field list
            // "a,b"; if the config id has no rule entry, the TreeMap constructor throws
            // NullPointerException.
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // The lookup runs once per config, since each config can request different fields, and
            // is always scoped to this org and these cost centers.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, fpCostCenters, costObjectFields, matUseArgs.getAppNum());

            // 获取配置方案的映射关系
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 处理源单数据
            this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataForFPConfigAction_10", "macc-cad-mservice"),config.getString("number")));

            // The id-entry map and existing bill numbers come from the context on every call, so
            // whatever getMaterialUseBill changes in them is seen by later configs; only the
            // returned list's size is used.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, fpCostCenters, config,
                    srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, this.getMatUseContext().getIdEntryIdCompleteMap(), this.getMatUseContext().getExistBillNos(),
                    sourcebill, matUseArgs.getAppNum());

            // 检查项：归集数据【n】条。
            this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "MaterialImportDataForFPConfigAction_11", "macc-cad-mservice"),materialBills.size()));

            // The refresh after the loop uses step 9 and still runs when no config matched the
            // method.
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MaterialImportDataForFPConfigAction_16", "macc-cad-mservice"), config.getString("number")), 5, 0, true);

        }
        // 刷新进度
        refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "MaterialImportDataForFPConfigAction_17", "macc-cad-mservice"), 9, 0,false);
    }
}
