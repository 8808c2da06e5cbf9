/*
 * Runs the material usage steps against one shared MatUseContext. The condition step runs first
 * and decides through isContinueExecute whether the schemes are transferred. The transfer is
 * limited to the requested production order lines. The source lines already collected in the org
 * are recorded by their source line id so that the import steps can skip them. After the four
 * later steps, the response map, which a step may already have filled, is completed with the
 * result message, the added count and, when the report was saved, the report id.
 */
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
 * classification (FL) method steps, then saving; answers the result after the report is saved, as
 * the other collections' result builders do: the added count, or that all was collected, and with
 * report errors the question whether to view the report, with the report id.
 */
public class MatUseCollection {

    public Map<String, String> collect(MatUseArgs args) {
        MatUseContext context = new MatUseContext();
        context.setMatUseArgs(args);
        context.setCollectReport(new CollectReport(args.getEntityId()));
        run(context, new MaterialConditionAction());
        // When the condition step stops the run, the transfer and the lookup of collected lines
        // are skipped. The four later steps still run with empty maps, and no report is saved.
        if (context.isContinueExecute()) {
            // No cost account is passed here, unlike the allocation collection; the production
            // order line ids passed as the second argument restrict the transfer.
            TransferResult transferResult = CollConfigEngine.buildEngine(args.getAcctOrgId(), null, null, args.getManuOrgs().toArray(new Long[0]),
                    args.getCostCenterIds().toArray(new Long[0]), args.getEntityId(), context.getRulesMap(), args.getAppNum())
                    .getTargetDynamicObject(context.getCollectReport(), args.getMftOrderEntryIds(), null);
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
            // Bills are collected by org only, not by cost center; when two bills share a source
            // line id, the later one read replaces the earlier in the map.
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
        // The report is saved only when the run went on and reporting is enabled; the same flag
        // later decides whether the confirm message and report id are added.
        boolean report = context.isContinueExecute() && !CollectReportHelper.disableCollectReport();
        if (report) {
            CollectReportHelper.saveCollectReport(context);
        }
        // A default message is set only if no step already put a type in the response. With
        // additions it reports the count. With none, the checklist tip is shown when reporting is
        // disabled, and the all-collected success otherwise. The four newline arguments fill the
        // numbered breaks of the tip.
        if (responseInfo.get("type") == null) {
            if (addCount > 0) {
                MsgUtils.putMsg2Map("success", String.format(ResManager.loadKDString("引入成功。新增【%s】条。", "MatUseCollection_0", "macc-cad-mservice"), addCount), responseInfo);
            } else if (CollectReportHelper.disableCollectReport()) {
                MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；"
                        + "%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。", "MatUseCollection_1", "macc-cad-mservice"),
                        "\n", "\n", "\n", "\n"), responseInfo);
            } else {
                MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "MatUseCollection_2", "macc-cad-mservice"), responseInfo);
            }
        }
        // The added count is always returned, even when a step set its own message.
        responseInfo.put("successQty", String.valueOf(addCount));
        if (report) {
            if (context.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "MatUseCollection_3", "macc-cad-mservice"), responseInfo);
            }
            responseInfo.put("colReportId", String.valueOf(context.getCollectReport().getId()));
        }
        return responseInfo;
    }

    /**
     * Sets the context before execute, the order IMatUseAction needs; every step gets the same
     * context instance.
     */
    private static void run(MatUseContext context, IMatUseAction action) {
        action.setContext(context);
        action.execute();
    }
}
