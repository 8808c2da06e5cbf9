/*
 * Turns the error map gathered during collection into diff rows on the collect report, marks the
 * report as in error when any row exists, logs the row count and saves the report. All of that is
 * skipped when collect reports are disabled, but the final progress refresh runs in both cases.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 针对完工单据配置分录
 * 检查本次完工产出归集是否有错误
 */
public class CompletionDiffForConfigAction extends AbstractCompletionAction{

    private final Log logger = LogFactory.getLog(CompletionDiffForConfigAction.class);

    @Override
    protected void doExecute() {
        getCompletionContext().getCompletionArgs().getProgressId();
        if(!CollectReportHelper.disableCollectReport()){
            CollectReport collectReport = getCompletionContext().getCollectReport();
            getCompletionContext().getCollectReport().logReportDetail(
                    ResManager.loadKDString("检查完工产量归集差异", "CompletionDiffForConfigAction_0", "macc-cad-mservice", new Object[0]));
            // 获取错误数据信息
            Map<String, String> billNoReasonMap = getCompletionContext().getErrorInfMap();
            // 组装报告差异
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            // 循环组装完工归集匹配源
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                // key 按 "@" 拆分为单据编号、序号、源单类型
                String key = billNoReason.getKey();
                // Each key must hold at least three '@'-separated parts with an integer in the
                // second, e.g. "B01@2@T" gives bill B01, sequence 2, source type T; fewer parts or
                // a non-numeric sequence throws.
                String[] split = key.split("@");
                // 报告差异的原因信息
                String value = billNoReason.getValue();
                CollectDiff collectDiff = new CollectDiff(split[0], Integer.parseInt(split[1]), split[2],
                        value);
                collectDiff.setSrcbillType(split[2]);
                // An empty reason still goes to the constructor but is not set a second time; a
                // null value would throw at length().
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }
            // 设置错误数量
            if (diffs.size() > 0) {
                getCompletionContext().getCollectReport().getCollectDiffs().addAll(diffs);
                getCompletionContext().getCollectReport().setError(true);
            }

            // 记录差异条数
            String description = "共有差异数据【%s】条。";
            String loadKDString = ResManager.loadKDString(description, "CompletionDiffForConfigAction_1", "macc-cad-mservice", new Object[0]);
            // With four diffs the localized template has its %s replaced by 4.
            getCompletionContext().getCollectReport().logCheckDesc(String.format(loadKDString, diffs.size()));
            // 保存报告
            SaveServiceHelper.save(new DynamicObject[] { collectReport.transfer2Dynamic() });
        }
        // Sits outside the report block, so progress is refreshed even when reports are disabled.
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "CompletionDiffForConfigAction_2", "macc-cad-mservice", new Object[0]), -1, 0, false);
    }
}
