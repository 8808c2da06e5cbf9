/*
 * Runs planned output collection for classification-method cost centers by applying each
 * collection configuration scheme to source bills already prepared in the shared planned context,
 * then deleting planned output bills left without a source. For every accounting organization that
 * has classification cost centers, doExecute walks each scheme whose calmethod is the
 * classification value. For each such scheme it resolves the dimension rule, the cost object field
 * mapping and the bill field mapping from context maps. It then loads the matching existing cost
 * objects and planned bills and hands them to getPlannedBillBySrcBill. The same existing-bill map
 * then drives deletePlannedBillForNoSource, so generation must run before deletion.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 分类法计划产量归集配置方案执行归集与删单得执行脚本 （参数由plannedContext带入）
 */
public class AcaPlannedImportDataForFLConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(AcaPlannedImportDataForFLConfigAction.class);

    public AcaPlannedImportDataForFLConfigAction() {

    }

    @Override
    protected void doExecute() {

        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();

        // Keyed by configuration scheme; each value maps a source bill to a target object, and its
        // keys are the source bills counted in the report.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();

        // These maps are filled before execution and only read here, looked up by dimension id or
        // configuration id.
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();

        // Each organization is processed on its own; a return inside the lambda skips only the
        // current organization.
        acctOrgCostCentersMap.forEach((accountOrgId,costCenters)->{
            // 用核算组织+成本中心维度分类来查询成本中心（限制仅分类法）
            String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> acctOrgFLCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgFLCostCenters)) {
                logger.info("核算组织:{},没有分类法下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }

            getPlannedContext().getCollectReport().setFlCostCenters(acctOrgFLCostCenters);

            // The whole scheme map is scanned once per organization, so each classification scheme
            // is applied to every organization's classification cost centers in turn.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");

                //只处理分类法
                if(!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))){
                    // Schemes for other costing methods are skipped without any report entry.
                    continue;
                }

                refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "AcaPlannedImportDataForFLConfigAction_15", "macc-cad-mservice"),config.getString("number")),1,0,true);
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "AcaPlannedImportDataForFLConfigAction_16", "macc-cad-mservice"),config.getString("number")),3,0,false);

                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaPlannedImportDataForFLConfigAction_25", "macc-cad-mservice"),sourcebillName));
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "AcaPlannedImportDataForFLConfigAction_26", "macc-cad-mservice"),sourcebillName,srcBills.size()));

                // 获取配置方案【成本计算维度】的配置规则。
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // The rule is only checked for presence; a scheme whose dimension has no rule is
                // logged as a tip and skipped before any bill is read or deleted.
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if(CadEmptyUtils.isEmpty(dimension)){
                    getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForFLConfigAction_4", "macc-cad-mservice"), String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "AcaPlannedImportDataForFLConfigAction_14", "macc-cad-mservice"),config.getString("number")));
                    continue;
                }
                // A TreeMap keeps the cost object field names sorted, so the joined field list is
                // deterministic: keys b and a join as "a,b". It stays empty when the scheme has no
                // rule mapping.
                TreeMap<String,String> configRuleMappingMap = new TreeMap<>();
                if(collConfigRuleMappingMap.get(config.getLong("id"))!=null){
                    configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                }

                // With no rule mapping, no cost objects are queried and this empty map is passed
                // on.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
                if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                    String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgFLCostCenters, costObjectFields,plannedArgs.getAppNum());
                }

                //单据映射关系
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // The same set instance is passed to both groupEntryIdCompleteMap and
                // getPlannedBillBySrcBill, so both steps share its contents.
                Set<String> existBillNos = new HashSet<>(200);
                // 获得【所有】已存在的计划产量归集单
                List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, acctOrgFLCostCenters, plannedArgs.getManuOrgs(),null,
                        sourceBill,plannedArgs.getAppNum(),null,null,plannedArgs.getCollectParamMap(),config.getLong("id"),null);

                // Groups the existing planned bills by the keys of the bill field mapping. This
                // map is passed to source processing and then to deletion, so it must be built
                // first.
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds,existBillNos,configMappingMap.keySet(),null);

                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "AcaPlannedImportDataForFLConfigAction_18", "macc-cad-mservice"),config.getString("number")));

                List<DynamicObject> plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgFLCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, existBillNos,sourceBill,plannedArgs.getAppNum());

                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "AcaPlannedImportDataForFLConfigAction_19", "macc-cad-mservice"),plannedBillBySrcBill.size()));
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据", "AcaPlannedImportDataForFLConfigAction_20", "macc-cad-mservice"),config.getString("number")));
                //删除无源单单据
                int delNum = deletePlannedBillForNoSource(idEntryIdCompleteMap);
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "AcaPlannedImportDataForFLConfigAction_21", "macc-cad-mservice"),delNum));
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "AcaPlannedImportDataForFLConfigAction_22", "macc-cad-mservice"),config.getString("number")));
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "AcaPlannedImportDataForFLConfigAction_23", "macc-cad-mservice"),config.getString("number")),5,0,true);
                // Summary line that repeats both counts after the scheme's progress update.
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。", "AcaPlannedImportDataForFLConfigAction_27", "macc-cad-mservice"),plannedBillBySrcBill.size(),delNum));
            }
        });
        // Runs once after all organizations, including those skipped by an early return.
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "AcaPlannedImportDataForFLConfigAction_13", "macc-cad-mservice"),19,0,false);
    }

}
