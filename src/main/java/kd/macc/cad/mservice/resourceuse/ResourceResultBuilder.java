/*
 * Turns the counts and the response map held in a ResourceUseContext into the response for the
 * resource-use collection. buildResult writes a summary message only when the response has no
 * "type" yet. It always sets "successQty" to adds plus updates, and deletions are not included.
 * When the collect report is enabled, it also adds a confirm prompt if the report has errors, and
 * adds the report id.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

public class ResourceResultBuilder {

    private ResourceUseContext resourceUseContext;

    public ResourceResultBuilder(ResourceUseContext resourceUseContext) {
        this.resourceUseContext = resourceUseContext;
    }


    /**
     * The counts are unboxed in the comparisons, so the context must have set all three.
     */
    public Map<String,String> buildResult() {
        Integer addCount = resourceUseContext.getAddCount();
        Integer updateCount = resourceUseContext.getUpdateCount();

        Integer delCount = resourceUseContext.getDelCount();
        Map<String, String> responseInfo = resourceUseContext.getResponseInfo();

        // 组装返回
        if (responseInfo.get("type") == null) {

            // When nothing was added, updated or deleted, the message depends on the report
            // setting: a checklist tip when the report is disabled, and an "all collected" success
            // message when it is enabled.
            if (addCount <= 0 && updateCount  <= 0 && delCount <= 0) {

                if(CollectReportHelper.disableCollectReport()){
                    MsgUtils.putMsg2Map("tip",
                            String.format(
                                    ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s"
                                            + " 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s"
                                            + " 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。","ResourceResultBuilder_10", "macc-cad-mservice"),"\n","\n","\n","\n"
                            ), responseInfo);
                }else{
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。","ResourceResultBuilder_16", "macc-cad-mservice"), responseInfo);
                }
                responseInfo.put("successQty", "0");

            } else {
                // Only non-zero counts are added to the message; for example, add 3, update 0 and
                // delete 2 give the new and deleted parts only, with successQty "3".
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("引入成功。","ResourceResultBuilder_21", "macc-cad-mservice"));
                if (addCount > 0){
                    String info = String.format(ResManager.loadKDString("新增【%s】条。","ResourceResultBuilder_22", "macc-cad-mservice"), addCount);
                    sb.append(info);
                }
                if (updateCount > 0){
                    String info = String.format(ResManager.loadKDString("修改【%s】条。","ResourceResultBuilder_23", "macc-cad-mservice"), updateCount);
                    sb.append(info);
                }
                if (delCount > 0){
                    String info = String.format(ResManager.loadKDString("删除【%s】条。","ResourceResultBuilder_24", "macc-cad-mservice"), delCount);
                    sb.append(info);
                }
                MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
                responseInfo.put("successQty", String.valueOf(addCount + updateCount));
            }
        }else{
            // A response that already has a type keeps its message, and only the quantity is set.
            responseInfo.put("successQty", String.valueOf(addCount + updateCount));
        }



        // When the report is enabled, its id is returned so the caller can open it, and a confirm
        // prompt is added if any source failed to collect.
        if (!CollectReportHelper.disableCollectReport()){

            if (resourceUseContext.getCollectReport().isError()){
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？","ResourceResultBuilder_17", "macc-cad-mservice"),responseInfo);
            }

            responseInfo.put("colReportId", String.valueOf(resourceUseContext.getCollectReport().getId()));
        }
        return responseInfo;
    }

}
