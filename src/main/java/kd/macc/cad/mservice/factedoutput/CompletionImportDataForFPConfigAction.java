/*
 * For each accounting org in the context, this picks the cost centers stored under the
 * batch-method key and runs every collection config whose calmethod matches that same method
 * value. Each such config's source bills become completion bills. Bills no longer backed by a
 * source are deleted, and the result is saved. The CompletionContext is the shared state: its
 * factned-bill, deleted-bill and outsourcing-completion lists are read by CompletionSaveAction and
 * emptied after each config, so each save only sees that config's output. For the "sca" app, a
 * cost-change write-back then runs on the same context.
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
 * 完工产量录入归集处理业务
 * 分批法
 * 
 */
public class CompletionImportDataForFPConfigAction extends AbstractCompletionAction {

	private Log logger = LogFactory.getLog(CompletionImportDataForFPConfigAction.class);

	@Override
	protected void doExecute() {
		CompletionContext completionContext = this.getCompletionContext();
		CompletionArgs completionArgs = completionContext.getCompletionArgs();
		Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();
		Map<String, List<Long>> orgMethodCostCenters = this.getCompletionContext().getOrgMethodCostCenters();
		// 归集方案与源单、目标单的关系
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext
				.getConfigSrcAndTargetBillsMap();
		// 缓存成本核算对象维度的值
		Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();

		// 缓存归集方案与源单的关系映射
		Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
		// 缓存归集方案与成本核算对象的关系映射
		Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
		Map<String, Object> collectParamMap = this.getCompletionContext().getCompletionArgs().getCollectParamMap();
		// The loop runs once per accounting org; the return inside this lambda only skips the
		// current org, and the remaining orgs are still processed.
		acctOrgCostCentersMap.forEach((org, costCenters) -> {

			// The lookup key is the org id as text with the batch-method value appended (for org
			// 100, "100" followed by that value), so it must match how orgMethodCostCenters was
			// keyed.
			List<Long> batchCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_SO.getValue()));
			if (CadEmptyUtils.isEmpty(batchCostCenters)) {
				logger.info("核算组织:{},成本中心大小:{},未找到分批法成本中心", org, costCenters.size());
				return;
			}
			// Outsourcing prices are loaded once per org and reused for every config processed
			// under that org.
			Map<Long, String> outSourcePrice = this.getOutSourcePrice(org, completionArgs.getAppNum());
			this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分批法成本中心",
					"CompletionImportDataForFPConfigAction_0", "macc-cad-mservice"));
			this.getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
			this.getCompletionContext().getCollectReport()
					.logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心【%s】个。",
							"CompletionImportDataForFPConfigAction_18", "macc-cad-mservice",
							new Object[0]),
							batchCostCenters.size()));
			refreshProgress(ResManager.loadKDString("正在处理分批法的数据...", "CompletionImportDataForFPConfigAction_2",
					"macc-cad-mservice"), 1, 0, true);
			// 采用分批法成本中心
			this.getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
			// The same config map is walked for each org, so a config is processed once per org
			// that has batch-method cost centers, each time scoped to that org's centers.
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				// 源单来源
				String sourcebill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");
				// Only configs whose calmethod equals the batch-method value go on; the source
				// bill fields read above are not used for skipped configs.
				if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
					// 不是分批法的方案不处理
					continue;
				}
				refreshProgress(
						String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...",
								"CompletionImportDataForFPConfigAction_19",
								"macc-cad-mservice", new Object[0]),
								config.getString("number")),
						1, 0, true);

				refreshProgress(
						String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
								"CompletionImportDataForFPConfigAction_20",
								"macc-cad-mservice", new Object[0]),
								config.getString("number")),
						3, 0, false);
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// 源单
				List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
				this.getCompletionContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("查询%s", "CompletionImportDataForFPConfigAction_29",
										"macc-cad-mservice", new Object[0]),
								sourcebillName));
				this.getCompletionContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
										"CompletionImportDataForFPConfigAction_30",
										"macc-cad-mservice", new Object[0]),
								sourcebillName, sourceBills.size()));
				// 成本核算对象控制维度（规则id）
				long costcalcdimension = config.getLong("costcalcdimension.id");
				// The dimension is looked up by the config's rule id; an empty or missing value
				// logs a tip and skips the config, so nothing is generated, deleted or saved for
				// it.
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				if (CadEmptyUtils.isEmpty(dimension)) {
					this.getCompletionContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "CompletionImportDataForFPConfigAction_7",
									"macc-cad-mservice", new Object[0]),
							String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
									"CompletionImportDataForFPConfigAction_17",
									"macc-cad-mservice", new Object[0]),
									config.getString("number")));
					continue;
				}

				// Copying into a TreeMap sorts the rule fields, so the joined field list is always
				// in key order (keys "b","a" give "a,b"). A mapping must exist for the config id,
				// because the constructor cannot copy a null map.
				TreeMap<String, String> configRuleMappingMap = new TreeMap<>(
						collConfigRuleMappingMap.get(config.getLong("id")));
				String costObjectFields = String.join(",", configRuleMappingMap.keySet());
				// 缓存所有成本核算对象
				Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper
						.getExistCostObjectMap(org, batchCostCenters, costObjectFields, completionArgs.getAppNum());

				// The keys of this source-field mapping are the fields used to group the existing
				// completion bills.
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				// 完工归集单分录id集合
				Set<String> existBillNos = new HashSet<>(200);
				// 加载已经生成的完工产量归集单
				List<Long> existsCompletionIds = getExistsCompletBill(org, batchCostCenters, completionArgs.getManuOrgs(), sourcebill,
						completionArgs.getAppNum(), collectParamMap, config.getLong("id"), null);

				// 按原始单id分录id分组完工产量归集单
				Map<String, DynamicObject> idEntryIdCompleteMap = this.groupEntryIdCompleteMap(existsCompletionIds, existBillNos, configMappingMap.keySet());
				// 归集操作
				this.getCompletionContext().getCollectReport()
						.logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单",
								"CompletionImportDataForFPConfigAction_22", "macc-cad-mservice",
								new Object[0]), config.getString("number")));
				// The same existBillNos set and idEntryIdCompleteMap filled during grouping are
				// handed to generation, so generation works against the existing bills found for
				// this config.
				List<DynamicObject> factnedBills = this.generateMaterialCompletion(org, batchCostCenters, srcAndTargetBillsMap, existCostObjectMap,
						configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, outSourcePrice, existBillNos, sourcebill, completionArgs.getAppNum());
				this.getCompletionContext().getCollectReport()
						.logCheckDesc(String.format(
								String.format(
										ResManager.loadKDString("归集数据【%s】条。",
												"CompletionImportDataForFPConfigAction_23",
												"macc-cad-mservice", new Object[0]),
										factnedBills.size()),
								config.getString("number"), factnedBills.size()));
				// 检测是否有需要删除的单据
				this.getCompletionContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
										"CompletionImportDataForFPConfigAction_24",
										"macc-cad-mservice", new Object[0]),
								config.getString("number")));
				// Deletion runs after generation and receives the same map, so it works on
				// whatever generation left in it; the returned count feeds the summary message
				// below.
				int delNum = this.deleteFactnedBillForNoSource(idEntryIdCompleteMap);
				this.getCompletionContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("删除单据【%s】条", "CompletionImportDataForFPConfigAction_25",
										"macc-cad-mservice", new Object[0]),
								delNum));
				// 保存数据
				CompletionSaveAction completionSaveAction = new CompletionSaveAction();
				// Saving happens per config, inside the loop, using the lists the context has
				// accumulated for this config.
				completionSaveAction.setContext(this.getCompletionContext());
				completionSaveAction.execute();
				// Only the "sca" app writes cost changes, and doExecute is called directly instead
				// of execute.
				if ("sca".equals(this.getCompletionContext().getCompletionArgs().getAppNum())) {
					ScaCompletionWriteCostChangeConfigAction completionWriteCostChangeConfigAction = new ScaCompletionWriteCostChangeConfigAction();
					completionWriteCostChangeConfigAction.setContext(this.getCompletionContext());
					completionWriteCostChangeConfigAction.doExecute(); // 执行直接调用doExecute方法
				}
				// 清空归集单
				this.getCompletionContext().getFactnedBills().clear();
				// The deleted-bill and outsourcing lists are emptied too, together with the
				// factned bills, so the next config or org does not resave or redelete this
				// config's records.
				this.getCompletionContext().getDelFactnedBills().clear();
				this.getCompletionContext().getWwCompletions().clear();
				this.getCompletionContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "CompletionImportDataForFPConfigAction_26",
										"macc-cad-mservice", new Object[0]),
								config.getString("number")));
				// Each config reports progress stage 5 once it has been fully saved.
				refreshProgress(
						String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成",
								"CompletionImportDataForFPConfigAction_27",
								"macc-cad-mservice", new Object[0]),
								config.getString("number")),
						5, 0, true);
				this.getCompletionContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。",
										"CompletionImportDataForFPConfigAction_31",
										"macc-cad-mservice", new Object[0]),
								factnedBills.size(), delNum));
			}

		});
		// This final progress update runs once, after all orgs, even when every org was skipped.
		refreshProgress(
				ResManager.loadKDString("分批法的数据处理完成", "CompletionImportDataForFPConfigAction_16",
						"macc-cad-mservice", new Object[0]),
				13, 0, false);
	}

}
