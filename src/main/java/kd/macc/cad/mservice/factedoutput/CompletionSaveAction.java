/*
 * Persists what the completion context has gathered. Factned bills go through save in one call, or
 * in batches of 300 when there are more than 900. Then, inside one transaction, the outsourcing
 * completion bills are saved through the "save" operation on cad_factnedoutputbill and the
 * fee-absorption cost bills through SaveServiceHelper, both in partitions of 300. The running
 * success count is written back to the context and logged in the collection report; a failed
 * outsourcing or fee save puts an error into the context's result.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 完工产量归集单、委外完工入库归集单、费用吸收成本单保存
 *
 */
public class CompletionSaveAction extends AbstractCompletionAction {

	private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

	@Override
	protected void doExecute() {
		
		this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的完工产量归集单",
				"CompletionSaveAction_6", "macc-cad-mservice", new Object[0]));
		this.getCompletionContext().getCompletionArgs().getProgressId();
		List<DynamicObject> factnedBills = this.getCompletionContext().getFactnedBills();
		refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_4", "macc-cad-mservice", new Object[0]),
				1, 0, true);
		// 总条数
		int saveSize = factnedBills.size();
		// 每批数量 300条
		int batchSize = 300;
		// 实际保存的总数；
		int successSize = 0;
		// 完工产量归集单保存
		if (saveSize <= batchSize * 3) {
			successSize += save(factnedBills, this.getCompletionContext().getCollectReport());
		} else {
			// For more than 900 bills the batch count is size / 300 + 1. With 1000 bills that
			// gives 4 batches: [0,300), [300,600), [600,900), [900,1000). With 1200 the fifth
			// batch is [1200,1200), which is empty.
			int batchCount = saveSize / batchSize + 1;
			for (int i = 0; i < batchCount; i++) {
				int startCount = i * batchSize;
				int endCount = (i + 1) * batchSize;
				if (i == batchCount - 1) {
					endCount = saveSize;
				}
				// subList is a view over the context's list, so the batch must be saved before
				// that list is modified.
				List<DynamicObject> batchBillList = factnedBills.subList(startCount, endCount);
				successSize += save(batchBillList, this.getCompletionContext().getCollectReport());

			}

		}
		// Both outsourcing and fee bills share this transaction. Any exception marks it for
		// rollback, is logged, recorded as a report tip and put into the result as an error, but
		// it is not rethrown, so execution continues to the final progress update.
		try (TXHandle txHandle = TX.required()) {

			try {
				// 完工入库归集单保存
				List<DynamicObject> wwCompletions = this.getCompletionContext().getWwCompletions();
				// Fee-absorption bills are saved, and the outsourcing bills counted, only when there
				// is at least one outsourcing completion bill.
				if (wwCompletions.size() > 0) {
					List<List<DynamicObject>> partitions = Lists.partition(wwCompletions, batchSize);
					for (List<DynamicObject> partition : partitions) {
						OperationResult operateResult = OperationServiceHelper.executeOperate("save",
								"cad_factnedoutputbill", partition.toArray(new DynamicObject[0]),
								OperateOption.create());
						// A failed save operation throws, which is caught below and rolls back
						// every partition saved so far in this transaction.
						if (!operateResult.isSuccess()) {
							throw new KDBizException(
									ResManager.loadKDString("保存完工入库归集单失败!", "CompletionSaveAction_27", "macc-cad-mservice"));
						}
					}
					// 费用吸收成本单
					List<DynamicObject> feeAbsorbs = this.getCompletionContext().getFeeAbsorbs();
					List<List<DynamicObject>> feePartitions = Lists.partition(feeAbsorbs, batchSize);
					for (List<DynamicObject> feePartition : feePartitions) {
						SaveServiceHelper.save(feePartition.toArray(new DynamicObject[0]));
					}
					successSize = successSize + wwCompletions.size();
				}
			} catch (Exception e) {
				txHandle.markRollback();
				logger.info("委外完工入库、费用吸收成本单保存失败!{}", e);
				this.getCompletionContext().getCollectReport().logTip(
						ResManager.loadKDString("保存错误", "CompletionSaveAction_28", "macc-cad-mservice"), e.getMessage());
				MsgUtils.putMsg2Map("error", e.getMessage(), this.getCompletionContext().getResultInfo());
			}
		}
		// The stored count adds the bills of this save to those of the schemes saved before.
		this.getCompletionContext().setSuccessNum(this.getCompletionContext().getSuccessNum() + successSize);
		// Progress value -1 is sent together with the finishing message once saving is over.
		refreshProgress(ResManager.loadKDString("操作完成，归集结束", "CompletionSaveAction_5", "macc-cad-mservice", new Object[0]),
				-1, 0, false);
		// The logged count is the local successSize, so it includes outsourcing bills only when
		// their save succeeded.
		this.getCompletionContext().getCollectReport().logCheckDesc(String
				.format(ResManager.loadKDString("【%s】条完工产量归集单保存成功。", "CompletionSaveAction_7", "macc-cad-mservice"), successSize));

	}

}
