package kd.macc.cad.mservice.matuse;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * Runs the material usage collection in its progress order: the conditions, the source-to-target
 * bills of the schemes and the source lines collected before, the batch (FP), variety (PZ) and
 * classification (FL) method steps, then saving; answers the result with the report id.
 */
public class MatUseCollection {

    public Map<String, String> collect(MatUseArgs args) {
        MatUseContext context = new MatUseContext();
        context.setMatUseArgs(args);
        context.setCollectReport(new CollectReport(args.getEntityId()));
        run(context, new MaterialConditionAction());
        if (context.isContinueExecute()) {
            TransferResult transferResult = CollConfigEngine.buildEngine(args.getAcctOrgId(), null, null, args.getManuOrgs().toArray(new Long[0]),
                    args.getCostCenterIds().toArray(new Long[0]), args.getEntityId(), context.getRulesMap(), args.getAppNum())
                    .getTargetDynamicObject(context.getCollectReport(), args.getMftOrderEntryIds(), null);
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
            QFilter collected = new QFilter("org", "=", args.getAcctOrgId());
            for (DynamicObject bill : QueryServiceHelper.query(args.getEntityId(), "id,sourcebillentryid", collected.toArray())) {
                context.getIdEntryIdCompleteMap().put(bill.getLong("sourcebillentryid"), bill.getLong("id"));
            }
        }
        for (IMatUseAction action : List.of(new MaterialImportDataForFPConfigAction(), new MaterialImportDataForPZConfigAction(),
                new MaterialImportDataForFLConfigAction(), new CompletionSaveAction())) {
            run(context, action);
        }
        Map<String, String> responseInfo = context.getResponseInfo();
        int addCount = context.getNewBillList().size();
        if (responseInfo.get("type") == null) {
            MsgUtils.putMsg2Map("success", String.format(ResManager.loadKDString("引入成功。新增【%s】条。", "MatUseCollection_0", "macc-cad-mservice"), addCount), responseInfo);
        }
        responseInfo.put("successQty", String.valueOf(addCount));
        if (context.isContinueExecute() && !CollectReportHelper.disableCollectReport()) {
            CollectReportHelper.saveCollectReport(context);
            responseInfo.put("colReportId", String.valueOf(context.getCollectReport().getId()));
        }
        return responseInfo;
    }

    private static void run(MatUseContext context, IMatUseAction action) {
        action.setContext(context);
        action.execute();
    }
}
