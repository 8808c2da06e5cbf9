/*
 * Collects material-use data for each collection config whose calmethod equals
 * CostObjectEnum.BIZTYPE_PZ, drawing all of its inputs from the shared MatUseContext. It fetches
 * the org's cost centers for that method value and returns straight away when there are none.
 * Otherwise it stores them on the collect report and goes through every config, skipping those
 * with a different method or no dimension rule. Each config left over gets a sorted cost-object
 * field list, its existing cost objects and a call to the inherited getMaterialUseBill, with
 * counts logged and progress refreshed before and after.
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

public class MaterialImportDataForPZConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(MaterialImportDataForPZConfigAction.class);
    @Override
    protected void doExecute() {

        MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        // Each value maps a source bill to its target bill; the source bills are only counted
        // here, and the full map goes to getMaterialUseBill.
        Map<DynamicObject,Map<DynamicObject,DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext().getConfigSrcAndTargetBillsMap();

        Map<Long,String> dimensionAndRuleMap = this.getMatUseContext().getDimensionAndRuleMap();

        // 获取配置方案关系数据集合
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();

        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getMatUseContext().getCollConfigRuleMappingMap();

        // 获取当前核算组织品种法下的所有成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        // The key is the org id directly followed by the BIZTYPE_PZ value, so it must match the
        // key format under which getOrgMethodCostCenters was built.
        List<Long> pzCostCenters = this.getMatUseContext().getOrgMethodCostCenters().get(key);
        // Returning here means no report cost-center list is set and no final progress refresh is
        // sent.
        if (CadEmptyUtils.isEmpty(pzCostCenters)) {
            logger.info("核算组织:{},没有品种法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        this.getMatUseContext().getCollectReport().setPzCostCenters(pzCostCenters);

        // 遍历归集配置方案，处理数据
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            // 判断配置方案的计算方法是否为品种法
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                // With the constant on the left of equals, a null calmethod skips the config
                // rather than throwing.
                continue;
            }

            // Each matching config is opened with steps 1 and 3 and closed with step 5; one
            // skipped for a missing dimension only ever sees the first two.
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MaterialImportDataForPZConfigAction_14", "macc-cad-mservice"),config.getString("number")), 1, 0, true);

            // 刷新进度
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MaterialImportDataForPZConfigAction_15", "macc-cad-mservice"),
                    config.getString("number")), 3, 0, false);

            // 获取源单与目标单的数据映射
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            // 提示：查询xxxx单数据
            this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForPZConfigAction_12", "macc-cad-mservice"),sourcebillName));

            // 检查项：获取到xxx单【n】条数据。
            this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MaterialImportDataForPZConfigAction_13", "macc-cad-mservice"),sourcebillName,
                    srcBills.size()));

            // 获取配置关联的成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 提示：没有成本核算对象维度，归集结束
                this.getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForPZConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "MaterialImportDataForPZConfigAction_8", "macc-cad-mservice"),config.getString("number")));
                continue;
            }

            // 组装核算对象的查询字段
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            // The TreeMap copy sorts the keys, so keys b and a produce "a,b"; a config id absent
            // from the rule map makes the TreeMap constructor throw NullPointerException.
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // Fetched anew for every config because the requested fields can change, but always
            // restricted to this org and its cost centers.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, pzCostCenters, costObjectFields, matUseArgs.getAppNum());

            // 获取配置方案的映射关系
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 处理源单数据
            this.getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataForPZConfigAction_10", "macc-cad-mservice"),config.getString("number")));

            // The id-entry map and existing bill numbers are shared context objects passed on
            // every call, so changes getMaterialUseBill makes to them carry into later configs;
            // only the result's size is used.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, pzCostCenters, config,
                    srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, this.getMatUseContext().getIdEntryIdCompleteMap(), this.getMatUseContext().getExistBillNos(),
                    sourcebill, matUseArgs.getAppNum());

            // 检查项：归集数据【n】条。
            this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "MaterialImportDataForPZConfigAction_11", "macc-cad-mservice"),materialBills.size()));
            // This per-config refresh uses step 5; the closing one after the loop uses step 11 and
            // runs even when no config matched.
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MaterialImportDataForPZConfigAction_16", "macc-cad-mservice"), config.getString("number")), 5, 0, true);

        }
        // 刷新进度
        this.refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "MaterialImportDataForPZConfigAction_17", "macc-cad-mservice"), 11, 0,false);

    }
}
