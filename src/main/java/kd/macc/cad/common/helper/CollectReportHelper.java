package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadBgParamUtils;

/** Collect reports: kept unless background parameter "disableCollectReport" is 1. */
public final class CollectReportHelper {
    private CollectReportHelper() {
    }

    public static boolean disableCollectReport() {
        return CadBgParamUtils.getScmParamForInt("disableCollectReport", 0) == 1;
    }

    /** Saves the run's report, unless reports are off, with a line per source line left out (key "billno@seq@billtype", seq and type may be missing). */
    public static void saveCollectReport(CollectReportContext context) {
        if (disableCollectReport()) {
            return;
        }
        CollectReport report = context.getCollectReport();
        context.getErrorInfMap().forEach((key, reason) -> {
            String[] split = key.split("@", -1);
            int seq = split.length < 2 || split[1].isEmpty() ? 0 : Integer.parseInt(split[1]);
            report.getCollectDiffs().add(new CollectDiff(split[0], seq, split.length < 3 ? "" : split[2], reason));
        });
        report.setError(!context.getErrorInfMap().isEmpty());
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic()});
    }
}
