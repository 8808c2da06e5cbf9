/*
 * Saves the material allocation bills held in the context after stamping each new bill with
 * cost-account data. It first looks up the cost account from the run's arguments. Each bill in the
 * add list gets that account's number as a billno prefix, plus its id, currency and current
 * period. The add list and then the update list are saved in slices of 5000, with progress and
 * collect-report entries written around the saves.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;

/**
 * @description 保存归集到的材料耗用分配单
 *
 */
public class MatAllocSaveAction extends AbstractMatAllocAction {
    private static final Log logger = LogFactory.getLog(MatAllocImportPzAction.class);
    /**
     * Maximum number of bills passed to one SaveServiceHelper.save call.
     */
    private static final Integer BATCH_SIZE = 5000;
    
    @Override
    protected void doExecute() {
        getMatAllocContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的材料耗用分配单", "MatAllocSaveAction_0", "macc-cad-mservice", new Object[0]));
        MatAllocArgs matAllocArgs = getMatAllocContext().getMatAllocArgs();
        DynamicObject costAccount = CostAccountHelper.getCostAccountInfo(matAllocArgs.getCostAccountId(), matAllocArgs.getAppNum());
        // With no cost account found, the error goes into the collect report and the method
        // returns without throwing, so neither list is saved.
        if (costAccount == null) {                    
            // 未找到启动实际成本的成本账簿信息
            getMatAllocContext().getCollectReport().logError(new Throwable(), ResManager.loadKDString("未找到启动实际成本的成本账簿信息", "MatAllocSaveAction_1", "macc-cad-mservice", new Object[0]));
            return;
        }
        List<DynamicObject> matAllocBills = getMatAllocContext().getNeedAddList();
        long costAccountId = costAccount.getLong("id");
        String costAccountNum = costAccount.getString("canumber");
        long currencyId = costAccount.getLong("currency");
        long currentPeriodId = costAccount.getLong("currentperiod");
        for (DynamicObject matAllocBill : matAllocBills) {
            // Example: canumber "CA01" and billno "0001" give "CA01-0001". Bills in the update
            // list are not stamped.
            matAllocBill.set("billno", costAccountNum.concat("-").concat(matAllocBill.getString("billno")));
            matAllocBill.set("costaccount", costAccountId);
            matAllocBill.set("currency", currencyId);
            matAllocBill.set("period", currentPeriodId);
        }
        refreshProgress(ResManager.loadKDString("保存归集的数据", "MatAllocSaveAction_2", "macc-cad-mservice", new Object[0]), 1, 0, true);
        // Lists.partition gives consecutive slices. For example, 12000 bills become 5000, 5000 and
        // 2000, and an empty list gives no slices and no save calls.
        List<List<DynamicObject>> partAllocBills = Lists.partition(matAllocBills, BATCH_SIZE);

        // 保存分配单列表
        for (List<DynamicObject> partAllocBill : partAllocBills) {
            SaveServiceHelper.save(partAllocBill.toArray(new DynamicObject[0]));
        }
        // 保存需更新的单据
        List<List<DynamicObject>> needUpdateLists = Lists.partition(getMatAllocContext().getNeedUpdateList(), BATCH_SIZE);
        for (List<DynamicObject> needUpdateList : needUpdateLists) {
            SaveServiceHelper.save(needUpdateList.toArray(new DynamicObject[0]));
        }
        refreshProgress(ResManager.loadKDString("归集单保存成功", "MatAllocSaveAction_3", "macc-cad-mservice", new Object[0]), 1, 0, true);
        // The reported count covers only the add list, not the updated bills.
        getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("【%s】条材料耗用分配单保存成功。", "MatAllocSaveAction_4", "macc-cad-mservice", new Object[0]), matAllocBills.size()));
    }
}
