/*
 * Builds the collection-config engine from the accounting org, manufacturing orgs, cost centers,
 * the target bill type and the cost-object rules loaded by the build-condition step. It then runs
 * the engine on the context's collect report. The resulting source-to-target bill map and the
 * field and rule mapping maps are merged into the context. The import step reads the bill map and
 * the field mapping map.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

/**
 * 作业数量-获取归集配置方案
 * 
 *
 *
 */
public class WorkQtyTransferAction extends AbstractWorkQtyAction {

	@Override
	protected void doExecute() {
		WorkQtyContext context = getWorkQtyContext();
		WorkQtyArgs collectionArgs = context.getWorkQtyArgs();
		long acctOrgId = collectionArgs.getAcctOrgId();
		List<Long> costCenterIds = collectionArgs.getCostCenterIds();

		// 构建引擎
		CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, null, null,
				collectionArgs.getManuOrgs().toArray(new Long[0]), costCenterIds.toArray(new Long[0]),
				"sca_workqtycollec", context.getAcctOrgObjRules(), collectionArgs.getAppNum());
		// 在归集上下文中设置targetBill对象
		refreshProgress(ResManager.loadKDString("归集配置方案获取源单", "WorkQtyTransferAction_0", "macc-cad-mservice", new Object[0]), 3,
				14, false);

		// The target bills exist only in memory here; they are adjusted and saved by the later
		// import and save steps.
		TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);
		context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
		context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
		context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
		refreshProgress(ResManager.loadKDString("归集配置方案源单解析完成", "WorkQtyTransferAction_1", "macc-cad-mservice", new Object[0]), 5,
				14, false);
	}

}
