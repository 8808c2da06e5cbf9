/*
 * Turns the counters and any error flag held in CompletionContext into the result map returned to
 * the caller, writing into the context's own resultInfo map instead of a new one. Successful runs
 * get a success or tip message with a successQty count. Runs that already carry a "type" entry
 * only get successQty "0". When the collection report is enabled, a confirm prompt is added if the
 * report has errors, and the report id is always added.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 *	完工归集-处理结果信息生成
 * 
 *
 */
public class CompletionResultBuilder {
	/**
	 * The context supplies every counter and the result map, so it must be filled before
	 * buildResult is called.
	 */
	private CompletionContext completionContext;

	public CompletionResultBuilder(CompletionContext completionContext) {
		this.completionContext = completionContext;
	}

	// 处理结果信息
	public Map<String, String> buildResult() {
		String appNum = this.completionContext.getCompletionArgs().getAppNum();
		int successNum = this.completionContext.getSuccessNum();
		// 删除数据条数
		int delNum = this.completionContext.getDelNum();
		int addNum = this.completionContext.getAddNum();
		int updNum = this.completionContext.getUpdateNum();
		// 结果信息
		Map<String, String> resultInfo = this.completionContext.getResultInfo();
		// A missing "type" entry means no error message was recorded earlier; any existing type
		// skips all success messages.
		if (resultInfo.get("type") == null) {
			// 拼接异常提示信息
			String matInfo = "";
			if ("sca".equals(appNum)) {
				matInfo = ResManager.loadKDString("5、未找到对应的物料成本信息。", "CompletionResultBuilder_0",
						"macc-cad-mservice", new Object[0]);
			} else {
				matInfo = ResManager.loadKDString("5、对应成本核算对象未维护产品组。", "CompletionResultBuilder_1",
						"macc-cad-mservice", new Object[0]);
			}
			// 成功条数包含删除条数
			successNum = successNum + delNum;
			// Because successNum already includes delNum, this branch is taken only when nothing
			// was saved or deleted; for example, success 3 and deleted 2 give successQty "5" and
			// go to the else branch.
			if (successNum <= 0 && delNum <= 0) {
				// With the report disabled, the user gets a checklist tip whose items are split by
				// newlines, and the fifth item depends on the app. With the report enabled, the
				// empty result is reported as success.
				if (CollectReportHelper.disableCollectReport()) {
					MsgUtils.putMsg2Map("tip", String.format(
							ResManager.loadKDString(
									"没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s "
											+ "3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内；%5$s %6$s",
									"CompletionResultBuilder_14", "macc-cad-mservice", new Object[0]),
							"\n", "\n", "\n", "\n", "\n", matInfo), resultInfo);
				} else {
					MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。",
							"CompletionResultBuilder_12", "macc-cad-mservice", new Object[0]), resultInfo);
				}

				resultInfo.put("successQty", "0");
			} else {
				// 有归集的数据
				resultInfo.put("successQty", String.valueOf(successNum));
				StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。",
						"CompletionResultBuilder_18", "macc-cad-mservice", new Object[0]));
				// If no add, update or delete counts were recorded, the whole success total is
				// shown as added; for example, success 4 gives "added 4". Otherwise each positive
				// count is appended in the order add, update, delete.
				if (addNum <= 0 && updNum <= 0 && delNum <= 0) {
					String info = String.format(ResManager.loadKDString("新增【%s】条。", "CompletionResultBuilder_19",
							"macc-cad-mservice", new Object[0]), successNum);
					sb.append(info);
				} else {
					if (addNum > 0) {
						String info = String.format(ResManager.loadKDString("新增【%s】条。", "CompletionResultBuilder_19",
								"macc-cad-mservice", new Object[0]), addNum);
						sb.append(info);
					}
					if (updNum > 0) {
						String info = String.format(ResManager.loadKDString("修改【%s】条。", "CompletionResultBuilder_20",
								"macc-cad-mservice", new Object[0]), updNum);
						sb.append(info);
					}
					if (delNum > 0) {
						String info = String.format(ResManager.loadKDString("删除【%s】条。", "CompletionResultBuilder_21",
								"macc-cad-mservice", new Object[0]), delNum);
						sb.append(info);
					}
				}
				MsgUtils.putMsg2Map("success", sb.toString(), resultInfo);
			}
		} else {
			// 有错误提示
			resultInfo.put("successQty", "0");
		}
		// This block runs even when an error type was set, so the report id is still returned.
		if (!CollectReportHelper.disableCollectReport()) {
			if (this.completionContext.getCollectReport().isError()) {
				MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
						"CompletionResultBuilder_13", "macc-cad-mservice", new Object[0]), resultInfo);
			}
			resultInfo.put("colReportId", String.valueOf(this.completionContext.getCollectReport().getId()));
		}
		return resultInfo;

	}

}
