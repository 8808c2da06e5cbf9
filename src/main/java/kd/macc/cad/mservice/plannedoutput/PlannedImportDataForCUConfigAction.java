/*
 * Per accounting org, turns source bills already converted for user-defined (CU) collection
 * configs into planned output bills and cleans up existing ones. For each org it takes the CU cost
 * centers from the shared PlannedContext, then walks the configs whose calmethod is the CU value,
 * skipping any config whose dimension string comes out empty. For each config it looks up existing
 * cost objects and existing planned bills, builds bills from the source-to-target map, and then
 * runs deletePlannedBillForNoSource on the existing-bill map. The config, mapping and
 * rule-mapping maps it reads are the ones PlannedOutPutTransferAction fills with putAll.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 导入自定义归集方案中计划产量单据实现类
 */
public class PlannedImportDataForCUConfigAction extends BaseImportDataAction{

	/**
	 * Instance logger; it is used only to note orgs that have no CU cost centers.
	 */
	private Log logger = LogFactory.getLog(PlannedImportDataForCUConfigAction.class);

	/**
	 * 处理流程说明：<br>
	 * 1. 根据归集范围组织获取自定义方案, 依次处理自定义方案<br>
	 * 2.获取该配置已存在的计划产量单据，生成该配置的归集结果单据<br>
	 * 2.3删除不需要的归集结果单<br>
	 * 3. 刷新进度条<br>
	 **/
	@Override
	protected void doExecute() {
		// All five maps come from the shared PlannedContext; config data is keyed by the config
		// DynamicObject or by its id.
		Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
		PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();
		Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
		Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();

		// A return inside this lambda ends only the current org; the remaining orgs are still
		// processed.
		acctOrgCostCentersMap.forEach((accountOrgId, costCenters)->{
			// This is string concatenation, not addition: the Long org id is followed by the CU
			// calmethod value to form the lookup key.
			String key = accountOrgId+ CostObjectEnum.BIZTYPE_CU.getValue();
			List<Long> acctOrgCuCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
			if (CadEmptyUtils.isEmpty(acctOrgCuCostCenters)) {
				this.logger.info("核算组织:{},没有自定义下的成本中心，计划产量归集结束！", accountOrgId);
				return;
			}
			// Overwritten for each org, so the report holds the CU cost centers of the org now
			// being processed.
			getPlannedContext().getCollectReport().setCuCostCenters(acctOrgCuCostCenters);

			// Every config in the shared map is visited again for each org; only the calmethod
			// check below filters them.
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");

				if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))){
					continue;
				}
				String sourceBill = config.getString("sourcebill.id");
				refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "PlannedImportDataForCUConfigAction_12", "macc-cad-mservice")
						,  config.getString("number")), 1, 0, true);
				
				refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "PlannedImportDataForCUConfigAction_13", "macc-cad-mservice")
						,  config.getString("number")), 3, 0, false);
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				List<DynamicObject> srcBills = new ArrayList<DynamicObject>(srcAndTargetBillsMap.keySet());
				getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "PlannedImportDataForCUConfigAction_19", "macc-cad-mservice")
						, sourcebillName));
				getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "PlannedImportDataForCUConfigAction_20", "macc-cad-mservice")
						, sourcebillName, srcBills.size()));

				DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
				String dimension = costCalcDimension.getString("calcrule");
				DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
				// Builds calcrule followed by each entry's field plus a comma, e.g. rule "A" with
				// fields f1 and f2 gives "Af1,f2,".
				for (DynamicObject entry : entryentity){
					dimension = dimension.concat(entry.getString("field")).concat(",");
				}
				// This is empty only when calcrule is empty and there are no entries; such a
				// config is reported as a tip and skipped.
				if (CadEmptyUtils.isEmpty(dimension)){
					getPlannedContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "PlannedImportDataForCUConfigAction_4", "macc-cad-mservice")
							, String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "PlannedImportDataForCUConfigAction_11", "macc-cad-mservice")
									, config.getString("number")));
					continue;
				}

				/**
				 * 已存在的成本核算对象信息集合，按该配置的规则映射字段查询
				 * 每个配置对应一个已存在成本核算对象map
				 */
				TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
				// Copied into a TreeMap so the keys are joined below in sorted order; a config
				// with no rule mapping leaves it empty.
				if (collConfigRuleMappingMap.get(config.getLong("id")) != null){
					configRuleMappingMap.putAll(collConfigRuleMappingMap.get(config.getLong("id")));
				}

				Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
				// With no rule-mapping fields no cost-object query runs, and existCostObjectMap
				// stays an empty HashMap.
				if (!CadEmptyUtils.isEmpty(configRuleMappingMap)){
					String costObjectFields = String.join(",", configRuleMappingMap.keySet());
					existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgCuCostCenters
							, costObjectFields, plannedArgs.getAppNum());
				}

				// 计划产量映射的字段
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

				// 已存在的单据编号
				Set<String> existBillNos = new HashSet<>(200);

				// 已存在的计划产量单据id集合
				List<Long> existsCompletionIds = this.getExistsCompletBill(accountOrgId, acctOrgCuCostCenters
						, plannedArgs.getManuOrgs(), plannedArgs.getMftOrderEntryIds()
						, sourcebill, plannedArgs.getAppNum(), srcBills, null, plannedArgs.getCollectParamMap(), config.getLong("id"), null);
				// Groups the existing bills found for this config; existBillNos and the mapping
				// field names are handed in, and the same set and map go on to
				// getPlannedBillBySrcBill.
				Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos, configMappingMap.keySet(), null);

				// Receives the same idEntryIdCompleteMap that is passed to the delete step next,
				// so that step sees the map as this call leaves it.
				List<DynamicObject> plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgCuCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap,
						configMappingMap, idEntryIdCompleteMap, existBillNos, sourceBill, plannedArgs.getAppNum());

				//查找是否有需要删除的归集结果单据
				getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据", "PlannedImportDataForCUConfigAction_15", "macc-cad-mservice"), config.getString("number")));
				// Runs only after the bills are built; its count is used here just for the report
				// line.
				int delNum = deletePlannedBillForNoSource(idEntryIdCompleteMap);
				getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "PlannedImportDataForCUConfigAction_16", "macc-cad-mservice"), delNum));

				getPlannedContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("归集配置方案【%1$s】- 归集数据【%2$s】条。", "PlannedImportDataForCUConfigAction_21", "macc-cad-mservice")
								, config.getString("number"), plannedBillBySrcBill.size()));

				refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "PlannedImportDataForCUConfigAction_18", "macc-cad-mservice")
						, config.getString("number")), 1, 0, true);
			}
		});
		// Reported once, after all orgs and configs are done.
		refreshProgress(ResManager.loadKDString("自定义的数据处理完成", "PlannedImportDataForCUConfigAction_10", "macc-cad-mservice"), 19, 0, false);
	}
}
