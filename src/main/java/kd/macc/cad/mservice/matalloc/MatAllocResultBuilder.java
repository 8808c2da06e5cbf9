/*
 * Turns the add, update and delete counts held in a MatAllocContext into the response map handed
 * back to the caller, filling that context's own responseInfo map in place and returning it.
 * Success, tip and successQty entries are written only when CadEmptyUtils reports the map as empty
 * on entry. The collect-report confirm entry is checked afterwards either way, so it can be added
 * next to messages already in the map.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * @Description 构建返回结果信息
 *
 */
public class MatAllocResultBuilder {
    /**
     * Source of the counts, the response map and the collect report; set once by the constructor.
     */
    private MatAllocContext matAllocContext;
    
    public MatAllocResultBuilder(MatAllocContext matAllocContext) {
        this.matAllocContext = matAllocContext;
    }
    
    public Map<String, String> buildResult() {
        int addNum = matAllocContext.getAddNum();
        int updNum = matAllocContext.getUpdateNum();
        int delNum = matAllocContext.getDelNum();
        
        Map<String, String> responseInfo = matAllocContext.getResponseInfo();
        
        if (CadEmptyUtils.isEmpty(responseInfo)) {
            // Example: addNum 3, updNum 0, delNum 2 gives the success text followed by the added-3
            // and deleted-2 segments, with no update segment. successQty is set to "3", because
            // only added rows are counted in it.
            if (addNum > 0 || updNum > 0 || delNum > 0) {
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "MatAllocResultBuilder_11", "macc-cad-mservice", new Object[0]));
                if (addNum > 0) {
                    String info = String.format(ResManager.loadKDString("新增【%s】条。", "MatAllocResultBuilder_12", "macc-cad-mservice", new Object[0]), addNum);
                    sb.append(info);
                }
                if (updNum > 0) {
                    String info = String.format(ResManager.loadKDString("修改【%s】条。", "MatAllocResultBuilder_13", "macc-cad-mservice", new Object[0]), updNum);
                    sb.append(info);
                }
                if (delNum > 0) {
                    String info = String.format(ResManager.loadKDString("删除【%s】条。", "MatAllocResultBuilder_14", "macc-cad-mservice", new Object[0]), delNum);
                    sb.append(info);
                }
                responseInfo.put("successQty", String.valueOf(addNum));
                MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            } else {
                // With the collect report switched off, a tip lists four things to check, each
                // placed on a new line through the four "\n" arguments. With it on, the message
                // instead says everything in the collection range was already collected.
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip",
                        String.format(
                            ResManager.loadKDString(
                                "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                                "MatAllocResultBuilder_5", "macc-cad-mservice", new Object[0]),
                            "\n", "\n", "\n", "\n"),
                        responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "MatAllocResultBuilder_6", "macc-cad-mservice", new Object[0]), responseInfo);
                }
                responseInfo.put("successQty", "0");
            }
        }
        // Needs the collect report switched on and flagged as errored; the report id is stored so
        // the caller can offer to open that report.
        if (!CollectReportHelper.disableCollectReport() && matAllocContext.getCollectReport().isError()) {
            MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "MatAllocResultBuilder_7", "macc-cad-mservice", new Object[0]), responseInfo);
            responseInfo.put("colReportId", String.valueOf(matAllocContext.getCollectReport().getId()));
        }

        return responseInfo;
    }
}
