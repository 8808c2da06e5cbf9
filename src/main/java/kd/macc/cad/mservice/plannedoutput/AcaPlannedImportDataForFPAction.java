/*
 * Collects planned output for cost centers that use the batch calculation method, one accounting
 * organisation at a time, by reading completion output collection bills and generating planned
 * output collection from them. For each organisation in the shared planned context, it first
 * narrows the cost centers to those keyed as batch method. It then narrows them again to those
 * configured for the completion-receipt range returned by getInnerSys. Each step and its counts go
 * to the context's collect report, progress is pushed through refreshProgress at each stage, and a
 * final progress update follows once all organisations are done.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 已不用
 *
 */
@Deprecated
public class AcaPlannedImportDataForFPAction extends BaseImportDataAction {

	private static final Log logger = LogFactory.getLog(AcaPlannedImportDataForFPAction.class);

	@Override
	protected void doExecute() {

		PlannedContext plannedContext = this.getPlannedContext();
		// Keys are accounting organisation ids; the loop reads only the keys, and the cost-center
		// set values are not used here.
		Map<Long, Set<Long>> acctOrgCostCentersMap = plannedContext.getAcctOrgCostCentersMap();

		// 入参
		PlannedArgs plannedArgs = this.getPlannedContext().getPlannedArgs();
		String appNum = plannedArgs.getAppNum();
		List<Long> manuOrgs = plannedArgs.getManuOrgs();
		acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
			// 核算成本中心匹配的计量模式为分批法
			String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
			// The key is the organisation id with the batch biz-type value appended as text, and
			// it has to match the key format of getAcctOrgCalmethodCostCenters for the lookup to
			// find anything.
			List<Long> acctOrgFPCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
			if (CadEmptyUtils.isEmpty(acctOrgFPCostCenters)) {
				logger.info("核算组织:{},没有分批法下的成本中心，计划产量归集结束！", accountOrgId);
				// Returning from the lambda only skips this organisation; forEach carries on with
				// the next one.
				return;
			}

			this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分批法成本中心",
					"AcaPlannedImportDataForFPAction_0", "macc-cad-mservice", new Object[] {}));
			this.getPlannedContext().getCollectReport()
					.logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心【%s】个。",
							"AcaPlannedImportDataForFPAction_11", "macc-cad-mservice", new Object[] {}),
							acctOrgFPCostCenters.size()));
			getPlannedContext().getCollectReport().setFpCostCenters(acctOrgFPCostCenters);

			// 进度条
			refreshProgress(ResManager.loadKDString("正在处理分批法的数据...", "AcaPlannedImportDataForFPAction_2",
					"macc-cad-mservice", new Object[] {}), 1, 0, true);

			Map<String, List<Long>> rangeCostCentersMap = getInnerSys(accountOrgId, acctOrgFPCostCenters, appNum);

			// A null or empty range map means no collection range is set for these cost centers,
			// so the status is raised to REMIND and this organisation is skipped.
			if (rangeCostCentersMap == null || rangeCostCentersMap.size() == 0) {
				getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
						ResManager.loadKDString("未获取到计划产量归集单据范围，分批法计划产量归集结束",
								"AcaPlannedImportDataForFPAction_3", "macc-cad-mservice", new Object[] {}));
				logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围", accountOrgId, acctOrgFPCostCenters);
				refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "AcaPlannedImportDataForFPAction_4",
						"macc-cad-mservice", new Object[] {}), 7, 0, false);

				return; // 退出
			}

			// Only the completion receipt range is handled; the loop and switch would admit more
			// ranges, but the array holds one.
			String[] ranges = { "WGRK" };
			for (String range : ranges) {
				// Replaces the batch-method list with the cost centers mapped to this range for
				// the rest of the iteration; a range with none is skipped.
				acctOrgFPCostCenters = rangeCostCentersMap.get(range);
				if (acctOrgFPCostCenters == null || acctOrgFPCostCenters.isEmpty()) {
					continue;
				}
				switch (range) {
				// 完工产量
				case "WGRK":
					logger.info("分批法-计划产量归集开始。");
					// 进度条
					refreshProgress(
							ResManager.loadKDString("分批法的数据处理中，正在处理完工产量归集单",
									"AcaPlannedImportDataForFPAction_5", "macc-cad-mservice", new Object[] {}),
							1, 0, true);
					this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString(
							"分批法-获取完工产量归集单", "AcaPlannedImportDataForFPAction_6", "macc-cad-mservice", new Object[] {}));
					DynamicObjectCollection factnedOutPutBills = getAllFactnedOutPutBill(accountOrgId,
							acctOrgFPCostCenters, manuOrgs, appNum);

					this.getPlannedContext().getCollectReport().logCheckDesc(
							String.format(ResManager.loadKDString("分批法-获取完工产量归集单【%s】条。",
									"AcaPlannedImportDataForFPAction_12", "macc-cad-mservice", new Object[] {}),
									factnedOutPutBills.size()));

					// Copying into a set collapses any duplicate cost-center ids before
					// generation.
					Set<Long> costCenterIdSet = new HashSet<>(acctOrgFPCostCenters);
					this.getPlannedContext().getCollectReport()
							.logReportDetail(ResManager.loadKDString("分批法-根据完工产量归集单生成计划产量归集",
									"AcaPlannedImportDataForFPAction_8", "macc-cad-mservice", new Object[] {}));
					int generateCount = collectImportByFactnedBills(accountOrgId, costCenterIdSet, manuOrgs,
							factnedOutPutBills, appNum);
					this.getPlannedContext().getCollectReport().logCheckDesc(
							String.format(ResManager.loadKDString("分批法-根据完工产量归集单生成计划产量归集【%s】条。",
									"AcaPlannedImportDataForFPAction_13", "macc-cad-mservice", new Object[] {}),
									generateCount));
				// With no break after the WGRK case, control falls into the empty default, which
				// has no effect.
				default:
				}
				refreshProgress(ResManager.loadKDString("分批法的数据处理中，完工产量归集单处理完成",
						"AcaPlannedImportDataForFPAction_10", "macc-cad-mservice", new Object[] {}), 1, 0, true);
				logger.info("分批法-计划产量归集结束。");
				// Leaves the range loop after the first range that had cost centers; ranges
				// without any were skipped by the continue above.
				break;
			}
		});

		// Runs once after every organisation, even when each one was skipped.
		refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "AcaPlannedImportDataForFPAction_4",
				"macc-cad-mservice", new Object[] {}), 23, 0, false);
	}
}
