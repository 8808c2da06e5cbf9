/*
 * Collects classification-method completion output according to collection configuration schemes
 * already placed in the CompletionContext. For each accounting org with classification cost
 * centers, it fetches outsourcing prices. It then walks every scheme whose calmethod is
 * classification, reads the scheme's cost calculation dimension, existing cost objects and
 * existing completion bills, generates material completion bills from its source bills, and
 * deletes bills left without a source. Each scheme is saved on its own by running
 * CompletionSaveAction on the shared context, after which the context's pending lists are cleared.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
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
 * 根据归集配置方案进行归集
 */
public class AcaCompletionImportDataForFLConfigAction extends AbstractCompletionAction {
	private Log logger = LogFactory.getLog(AcaCompletionImportDataForFLConfigAction.class);

	@Override
	protected void doExecute() {
		CompletionContext completionContext = getCompletionContext();
		CompletionArgs completionArgs = completionContext.getCompletionArgs();
		// 前端传入的参数
		Map<String, Object> collectParamMap = completionArgs.getCollectParamMap();

		// 核算组织与成本中心的对应关系
		Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();

		// 核算组织及成本方法与成本中心的对应关系
		Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
		// 归集配置单据与归集配置单据对象对应关系
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext
				.getConfigSrcAndTargetBillsMap();
		// 成本核算对象Id与成本核算对象规则的对应关系
		Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
		// 配置单据与对应的字段的对应关系
		Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
		// 配置单与核算对象的字段对应关系
		Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();

		// Returning from the lambda skips only this org; the remaining orgs are still processed.
		acctOrgCostCentersMap.forEach((org, costCenters) -> {
			List<Long> classifyCostCenters = orgMethodCostCenters
					.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_FL.getValue()));
			if (CadEmptyUtils.isEmpty(classifyCostCenters)) {
				logger.info("核算组织:{},成本中心大小:{},未找到分类法成本中心", org, costCenters.size());
				return;
			}

			// 外协加工费（本位币）
			Map<Long, String> outSourcePrice = getOutSourcePrice(org, completionArgs.getAppNum());

			this.getCompletionContext().getCollectReport().logReportDetail(
					ResManager.loadKDString("获取分类法成本中心", "AcaCompletionImportDataForFLConfigAction_0",
							"macc-cad-mservice", new Object[0]));
			// 前端返回数据结果
			getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);
			getCompletionContext().getCollectReport().logCheckDesc(String.format(
					ResManager.loadKDString("获取到分类法成本中心【%s】个。", "AcaCompletionImportDataForFLConfigAction_18",
							"macc-cad-mservice", new Object[0]),
					classifyCostCenters.size()));

			refreshProgress(ResManager.loadKDString("正在处理分类法的数据...", "AcaCompletionImportDataForFLConfigAction_2",
					"macc-cad-mservice", new Object[0]), 1, 0, true);

			getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);

			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				// The source bill id narrows the existing completion bills to those produced from
				// this scheme's source bill type.
				String sourcebill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");
				// 成本方法与分类法保持一致
				if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
					continue;
				}
				refreshProgress(String.format(
						ResManager.loadKDString("正在处理归集配置方案【%s】的数据...",
								"AcaCompletionImportDataForFLConfigAction_19",
								"macc-cad-mservice", new Object[0]),
						config.getString("number")), 1, 0, true);

				// 处理进度
				refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
						"AcaCompletionImportDataForFLConfigAction_20", "macc-cad-mservice", new Object[0]),
						config.getString("number")), 3, 0, false);

				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

				getCompletionContext().getCollectReport().logReportDetail(String.format(
						ResManager.loadKDString("查询%s", "AcaCompletionImportDataForFLConfigAction_30",
								"macc-cad-mservice", new Object[0]),
						sourcebillName));

				getCompletionContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
								"AcaCompletionImportDataForFLConfigAction_31", "macc-cad-mservice", new Object[0]),
								sourcebillName,
								sourceBills.size()));

				// 根据归集配置方案中的成本核算对象维度，读取成本核算对象规则Id
				long costcalcdimension = config.getLong("costcalcdimension.id");
				// When no cost object rule is mapped to the scheme's dimension id, a tip is logged
				// and only this scheme is skipped.
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				if (CadEmptyUtils.isEmpty(dimension)) {
					getCompletionContext().getCollectReport()
							.logTip(ResManager.loadKDString("提示", "AcaCompletionImportDataForFLConfigAction_22",
									"macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString(
											"归集配置方案【%s】- 没有成本核算对象维度，归集结束",
											"AcaCompletionImportDataForFLConfigAction_17", "macc-cad-mservice",
											new Object[0]), config.getString("number")));
					continue;
				}
				// The rule mapping for the scheme must exist, because a null map makes the TreeMap
				// constructor throw. The TreeMap sorts field names, so the joined field list has a
				// fixed order; for example, keys "b" and "a" join to "a,b".
				TreeMap<String, String> configRuleMappingMap = new TreeMap<>(
						collConfigRuleMappingMap.get(config.getLong("id")));
				String costObjectFields = String.join(",", configRuleMappingMap.keySet());

				// 获取已存在的成本核算对象
				Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(org,
						classifyCostCenters, costObjectFields, completionArgs.getAppNum());

				// 配置单据与对应的字段的对应关系
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

				// This set is shared by the grouping call and the generation call, so bill numbers
				// recorded by one step are visible to the other.
				Set<String> existBillNos = new HashSet<>(200);

				// 取完工产量归集已产生的单据
				List<Long> existsCompletionIds = getExistsCompletBill(org, classifyCostCenters,
						completionArgs.getManuOrgs(), sourcebill, completionArgs.getAppNum(), collectParamMap,
						config.getLong("id"), null);
				// The keys of the scheme's field mapping are passed in, so the scheme must have an
				// entry in collConfigMappingMap or keySet() throws.
				Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds,
						existBillNos, configMappingMap.keySet());
				// 生成完工产量归集单据
				getCompletionContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,处理源单",
										"AcaCompletionImportDataForFLConfigAction_23", "macc-cad-mservice",
										new Object[0]),
								config.getString("number")));

				// The same idEntryIdCompleteMap goes on to deleteFactnedBillForNoSource, so
				// whatever generation leaves in it decides what is deleted.
				List<DynamicObject> factnedBills = generateMaterialCompletion(org, classifyCostCenters,
						srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
						idEntryIdCompleteMap, outSourcePrice, existBillNos, sourcebill,
						completionArgs.getAppNum());

				// The inner format already fills the single placeholder with the count, so the
				// outer String.format finds no specifier left and ignores its extra arguments.
				getCompletionContext().getCollectReport().logCheckDesc(
						String.format(String.format(
								ResManager.loadKDString("归集数据【%s】条。",
										"AcaCompletionImportDataForFLConfigAction_24",
										"macc-cad-mservice", new Object[0]),
								factnedBills.size()),
								config.getString("number"),
								factnedBills.size()));

				getCompletionContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
										"AcaCompletionImportDataForFLConfigAction_25",
										"macc-cad-mservice", new Object[0]),
								config.getString("number")));

				// 删除没有源单的单据
				int delNum = deleteFactnedBillForNoSource(idEntryIdCompleteMap);

				getCompletionContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("删除单据【%s】条",
										"AcaCompletionImportDataForFLConfigAction_26", "macc-cad-mservice",
										new Object[0]),
								delNum));

				// 单据保存，每个方案保存一次
				CompletionSaveAction completionSaveAction = new CompletionSaveAction();
				completionSaveAction.setContext(getCompletionContext());
				completionSaveAction.execute();
				// The lists are cleared after each save so bills from one scheme are neither saved
				// again nor deleted again with the next scheme.
				getCompletionContext().getFactnedBills().clear();
				getCompletionContext().getDelFactnedBills().clear();
				getCompletionContext().getWwCompletions().clear();
				getCompletionContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,数据处理完成",
										"AcaCompletionImportDataForFLConfigAction_27",
										"macc-cad-mservice", new Object[0]),
								config.getString("number")));

				// 处理进度
				refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成",
						"AcaCompletionImportDataForFLConfigAction_28", "macc-cad-mservice", new Object[0]),
						config.getString("number")), 5, 0,true);
				// 日志信息
				getCompletionContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。",
								"AcaCompletionImportDataForFLConfigAction_32", "macc-cad-mservice", new Object[0]),
								factnedBills.size(), delNum));
			}

		});
		// This final progress update runs after all orgs, even when no org or scheme produced
		// anything.
		refreshProgress(ResManager.loadKDString("分类法的数据处理完成",
				"AcaCompletionImportDataForFLConfigAction_16",
				"macc-cad-mservice", new Object[0]), 13, 0, false);
	}
}
