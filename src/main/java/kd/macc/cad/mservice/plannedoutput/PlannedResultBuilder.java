/*
 * Builds the response map for a planned output collection from the add, update and delete counts
 * kept in PlannedContext. The map is the context's own responseInfo, filled in place and then
 * returned. Messages are written through MsgUtils.putMsg2Map. The collect report's id, and a
 * confirm prompt on error, are added only when the collect report is enabled.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 计划产量归集结果构建
 */
public class PlannedResultBuilder {
    private PlannedContext plannedContext;

    public PlannedResultBuilder(PlannedContext plannedContext) {
        this.plannedContext = plannedContext;
    }

    /**
     * 创建返回结果
     */
    public Map<String, String> buildResult(){
        int addNum = plannedContext.getAddNum();
        int updateNum = plannedContext.getUpdateNum();
        int delNum = plannedContext.getDelNum();
        Map<String, String> responseInfo = plannedContext.getResponseInfo();
        // Counts of zero or below all fall into this branch.
        if (addNum <= 0 && updateNum <= 0 && delNum <= 0) {
            // If a message type is already set, that message is kept and only successQty is added.
            if (responseInfo.get("type") == null) {
                // With the collect report disabled the user gets a checklist tip; otherwise a
                // success message is set instead.
                if (CollectReportHelper.disableCollectReport()) {
                    // Each of the four format arguments puts a newline before one numbered item.
                    MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查："
                                    + "%1$s 1、来源单据已经全部引入；"
                                    + "%2$s 2、成本中心对应关系维护的正确性；"
                                    + "%3$s 3、数据规则方案配置的正确性；"
                                    + "%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。", "PlannedResultBuilder_10", "macc-cad-mservice"),
                            "\n", "\n", "\n", "\n"), responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "PlannedResultBuilder_16", "macc-cad-mservice"), responseInfo);
                }
                responseInfo.put("successQty", "0");
            } else {
                responseInfo.put("successQty","0");
            }
        } else {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "PlannedResultBuilder_21", "macc-cad-mservice"));
            if (addNum > 0) {
                String info = String.format(ResManager.loadKDString("新增【%s】条。", "PlannedResultBuilder_22", "macc-cad-mservice"), addNum);
                sb.append(info);
            }
            if (updateNum > 0) {
                String info = String.format(ResManager.loadKDString("修改【%s】条。", "PlannedResultBuilder_23", "macc-cad-mservice"), updateNum);
                sb.append(info);
            }
            if (delNum > 0) {
                String info = String.format(ResManager.loadKDString("删除【%s】条。", "PlannedResultBuilder_24", "macc-cad-mservice"), delNum);
                sb.append(info);
            }
            MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            // successQty is the sum of all three counts, e.g. 3 added, 2 updated and 1 deleted
            // gives "6"; only positive counts get their own text part.
            responseInfo.put("successQty", String.valueOf(addNum + updateNum + delNum));
        }
        // Runs after either branch above; the confirm message is added only if the report recorded
        // an error.
        if (!CollectReportHelper.disableCollectReport()) {
            if (plannedContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "PlannedResultBuilder_17", "macc-cad-mservice"), responseInfo);
            }
            // The report id is stored as a string whenever the collect report is enabled.
            responseInfo.put("colReportId", String.valueOf(plannedContext.getCollectReport().getId()));
        }
        return responseInfo;
    }

}
