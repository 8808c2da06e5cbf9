/*
 * Saves the planned output collection bills gathered in the shared context, logging their bill
 * numbers first and reporting how many saves succeeded. A small list is saved in a single call,
 * while a larger one is split into fixed-size sublists.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CompletionSaveAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的计划产量归集单", "CompletionSaveAction_8", "macc-cad-mservice", new Object[] {}));

        this.getPlannedContext().getPlannedArgs().getProgressId();

        List<DynamicObject> planOutBills = this.getPlannedContext().getPlanOutPutBills();
        List<String> billNos = planOutBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("计划产量归集内部系统引入-引入的归集单编号：{}", billNos);
        // 进度条
        refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_4", "macc-cad-mservice", new Object[] {}), 1, 0, true);

        int saveSize = planOutBills.size();
        int batchSize = 300;
        int successSize = 0;
        // Up to 900 bills, three batches of 300, are saved in a single call.
        if (saveSize <= batchSize * 3) {
            // 总数据量小于3倍批量处理数，正常保存
            successSize += save(planOutBills, getPlannedContext().getCollectReport());
        } else {
            // 分批保存
            // 计算次数
            int batchCount = (saveSize / batchSize) + 1;
            // The batch count is size/300 + 1, and the last batch takes the remainder. For
            // example, 950 bills give 4 batches: 0-300, 300-600, 600-900 and 900-950. 1200 bills
            // give 5 batches, the last being the empty range 1200-1200.
            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }
                // subList is a view of the original list, so planOutBills must not change
                // structurally while the batches are being saved.
                List<DynamicObject> batchBillList = planOutBills.subList(startCount, endCount);
                // successSize adds up the count returned by save for each batch, so the final
                // report reflects successes rather than the input size.
                successSize += save(batchBillList, getPlannedContext().getCollectReport());
            }
        }
        // Runs after all saves have finished, just before the success count is written to the
        // report.
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "CompletionSaveAction_5", "macc-cad-mservice", new Object[]{}), -1,0 , false);

        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("【%s】条计划产量归集单保存成功。", "CompletionSaveAction_22", "macc-cad-mservice", new Object[] {}), successSize));
    }
}
