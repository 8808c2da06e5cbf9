package kd.macc.cad.common.helper;

import kd.macc.cad.common.utils.CadBgParamUtils;

/** Whether collections keep a collect report: on unless background parameter "disableCollectReport" is 1. */
public final class CollectReportHelper {
    private CollectReportHelper() {
    }

    public static boolean disableCollectReport() {
        return CadBgParamUtils.getScmParamForInt("disableCollectReport", 0) == 1;
    }
}
