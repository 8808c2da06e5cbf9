/*
 * Saves the new material-usage bills held in the context inside a separate transaction, updating
 * the progress record before and after. Up to 900 bills are saved in one call and larger lists in
 * slices of 300. On success it resolves multi-part cost centres for the context's cost-object set,
 * then logs the saved count to the collect report.
 */
package kd.macc.cad.mservice.matuse;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.helper.ProgressHelper;

/**
 * @Description 保存引入的资源耗用归集单
 *
 */
public class CompletionSaveAction extends AbstractMatUseAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的材料耗用归集单", "CompletionSaveAction_14", "macc-cad-mservice", new Object[0]));
        String progressId = getMatUseContext().getMatUseArgs().getProgressId();
        List<DynamicObject> matUseBills = getMatUseContext().getNewBillList();
        List<String> billNos = matUseBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集内部系统引入-引入的归集单编号：{}", billNos);
        
        // requiresNew opens a transaction separate from any outer one, so these saves commit or
        // roll back on their own.
        TXHandle txHandle = TX.requiresNew();
        try {
            refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_4", "macc-cad-mservice", new Object[0]), 1, 0, true);
            // 单据数不超过3倍批次大小时，一次性保存
            int saveSize = matUseBills.size();
            int batchSize = 300;
            // Threshold: 300 * 3 = 900 bills.
            if (saveSize <= batchSize * 3) {
                SaveServiceHelper.save(matUseBills.toArray(new DynamicObject[0]));
            } else {
                // 分步保存
                int batchCount = saveSize / batchSize + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;
                    if (i == batchCount - 1) {
                        endCount = saveSize;
                    }
                    List<DynamicObject> batchBillList = matUseBills.subList(startCount, endCount);
                    SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
                }
            }
            refreshProgress(ResManager.loadKDString("归集单保存成功", "CompletionSaveAction_26", "macc-cad-mservice", new Object[0]), 1, 0, true);
        } catch (Exception e) {
            // On failure the transaction is marked for rollback, the message is shown on the
            // progress record and the exception is rethrown.
            txHandle.markRollback();
            ProgressHelper.showError(progressId, e.getMessage());
            throw e;
        } finally {
            txHandle.commit();
            txHandle.close();
        }
        // Reached only when the saves did not throw, and runs after the transaction has been
        // closed.
        MultiPartCcHelper.resolveMultipartCc(getMatUseContext().getCostObjCcSet());
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("【%s】条材料耗用归集单保存成功。", "CompletionSaveAction_21", "macc-cad-mservice", new Object[0]), matUseBills.size()));
    }

}
