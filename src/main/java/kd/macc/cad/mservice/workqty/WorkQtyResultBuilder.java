/*
 * Turns the add, update and delete counts kept on the context into the result map returned to the
 * caller. If the map has no "type" entry, it writes the sum of the counts as successQty. It then
 * stores a success message that lists the nonzero counts, or one saying that everything in scope
 * is already collected. If "type" is present, it only writes successQty as "0".
 */
package kd.macc.cad.mservice.workqty;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 作业数量归集结果处理
 */
public class WorkQtyResultBuilder {
	private WorkQtyContext workQtyContext;

	public WorkQtyResultBuilder(WorkQtyContext workQtyContext) {
		this.workQtyContext = workQtyContext;
	}

	public Map<String, String> buildResult() {
		int delNum = workQtyContext.getDelNum();
		int addNum = workQtyContext.getAddNum();
		int updNum = workQtyContext.getUpdateNum();
		Map<String, String> resultInfo = workQtyContext.getResultInfo();
		if (resultInfo.get("type") == null) {

			// 归集中计算单据数量
			int successNum = addNum + delNum + updNum;
			// 如果归集的结果数量小于0，但是删除原有单据大于0，还是提示引入成功，否则提示归集范围内所有单据已正常归集。
			if (successNum > 0 || delNum > 0) {

				resultInfo.put("successQty", String.valueOf(successNum));
				// 日志显示 引入成功，。。
				StringBuilder sb = new StringBuilder(
						ResManager.loadKDString("引入成功。", "WorkQtyResultBuilder_9", "macc-cad-mservice", new Object[0]));

				if (addNum <= 0 && updNum <= 0 && delNum <= 0) {
					String info = String.format(
							ResManager.loadKDString("新增【%s】条。", "WorkQtyResultBuilder_10", "macc-cad-mservice", new Object[0]),
							successNum);
					sb.append(info);
				} else {

					// Parts are appended in a fixed order: added, then modified, then deleted,
					// each only when its count is above zero.
					if (addNum > 0) {
						String info = String.format(
								ResManager.loadKDString("新增【%s】条。", "WorkQtyResultBuilder_10", "macc-cad-mservice",
										new Object[0]),
								addNum);
						sb.append(info);
					}
					if (updNum > 0) {
						String info = String.format(
								ResManager.loadKDString("修改【%s】条。", "WorkQtyResultBuilder_11", "macc-cad-mservice",
										new Object[0]),
								updNum);
						sb.append(info);
					}
					if (delNum > 0) {
						String info = String.format(
								ResManager.loadKDString("删除【%s】条。", "WorkQtyResultBuilder_12", "macc-cad-mservice",
										new Object[0]),
								delNum);
						sb.append(info);
					}
				}
				MsgUtils.putMsg2Map("success", sb.toString(), resultInfo);
			} else {
				MsgUtils.putMsg2Map("success",
						ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "WorkQtyResultBuilder_5", "macc-cad-mservice",
								new Object[0]),
						resultInfo);
				resultInfo.put("successQty", "0");
			}
		} else {
			resultInfo.put("successQty", "0");
		}
		return resultInfo;
	}
}
