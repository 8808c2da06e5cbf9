/*
 * Persists the bills built by the import step within one transaction. When config ids were
 * recorded, it first deletes existing bills with status C that match this org, these cost centers,
 * these configs and the import time scope, and stores the deleted count. It then saves the new
 * bills, in chunks of 300 when there are more than 900. Any exception marks the transaction for
 * rollback and is rethrown, so the deletion and the saves take effect together or not at all. On
 * success, the bill count is stored as the added number.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 作业数量-保存转换后的所有单据
 * 
 *
 *
 */
public class WorkQtySaveAction extends AbstractWorkQtyAction {
    private static final Log logger = LogFactory.getLog(WorkQtySaveAction.class);

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("作业数量保存中...", "WorkQtySaveAction_0", "macc-cad-mservice", new Object[0]), 11, 14, false);
        List<DynamicObject> workQtyBills = getWorkQtyContext().getWorkQtyCollectBills();
        WorkQtyArgs workQtyArgs = getWorkQtyContext().getWorkQtyArgs();
        Set<Long> collectConfigIds = workQtyArgs.getCollectConfigIds();
        // With nothing to save, the step reports the end and returns before the transaction, so no
        // existing bills are deleted.
        if (CadEmptyUtils.isEmpty(workQtyBills)) {
            // 操作完成，归集结束
            refreshProgress(ResManager.loadKDString("操作完成，归集结束", "WorkQtySaveAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);
            return;
        }
        logger.info("作业数量内部系统引入-引入的归集单数量：{}", workQtyBills.size());
        TXHandle txHandle = TX.required();
        try {

            // The delete is limited to the configs that produced bills in this run; bills of other
            // configs stay untouched.
            if (!CadEmptyUtils.isEmpty(collectConfigIds)) {
                // 重新归集需要删除配置下的归集范围内的单据
                QFilter qFilter = new QFilter("billstatus", "=", "C");
                qFilter.and("org", "=", workQtyArgs.getAcctOrgId());
                qFilter.and("costcenter", "in", workQtyArgs.getCostCenterIds());
                qFilter.and("collconfig", "in", collectConfigIds);
                // The bizdate range comes from the system's import time scope for this org and
                // app.
                qFilter.and(SysParamHelper.getImportTimeScope(workQtyArgs.getAcctOrgId(), "bizdate",
                    workQtyArgs.getAppNum()));
                int deleteSize = DeleteServiceHelper.delete("sca_workqtycollec", qFilter.toArray());
                getWorkQtyContext().setDelNum(deleteSize);
            }

            // 一次执行流程保存的单据超过一定数量分开保存
            int saveSize = workQtyBills.size();
            // 每次保存单据数量
            int batchSize = 300;
            // Up to 900 bills are saved in a single call.
            if (saveSize <= batchSize * 3) {
                save(workQtyBills);
            } else {
                // Example: 950 bills give batchCount 4, covering ranges 0-300, 300-600, 600-900
                // and 900-950. The last batch always runs to saveSize and takes the remainder.
                int batchCount = saveSize / batchSize + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;
                    if (i == batchCount - 1) {
                        endCount = saveSize;
                    }
                    List<DynamicObject> batchBillList = workQtyBills.subList(startCount, endCount);
                    save(batchBillList);
                }
            }
        } catch (Exception ex) {
            // Rolling back here also undoes the delete above, so a failed save does not leave the
            // scope emptied.
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }
        // 之后如果经过过滤会实际没保存上，这里需要添加一个记录类，记录实际保存数量
        getWorkQtyContext().setAddNum(workQtyBills.size());
        // 操作完成，归集结束
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "WorkQtySaveAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);
    }

    /**
     * 保存单据
     * 
     * @param workQtyBills 作业数量归集源单
     */
    private void save(List<DynamicObject> workQtyBills) {
        // A failed save operation becomes a KDBizException carrying the collected error text,
        // which reaches the rollback in doExecute.
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "sca_workqtycollec",
            workQtyBills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            throw new KDBizException(errorInfo);
        }
    }
}
