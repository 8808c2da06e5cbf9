package kd.macc.cad.common.base;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.macc.cad.common.dto.CollectReport;

/**
 * What every collection context shares: the run's report, the reasons per source line
 * (key "billno@seq@billtype"; a second reason for a line is joined by a new line) and whether
 * a single cost center was selected.
 */
public class CollectReportContext {
    private CollectReport collectReport;
    private final Map<String, String> errorInfMap = new LinkedHashMap<>();
    private boolean singleSelected;

    public CollectReport getCollectReport() {
        return collectReport;
    }

    public void setCollectReport(CollectReport collectReport) {
        this.collectReport = collectReport;
    }

    public void logErrorMsg(String key, String msg) {
        errorInfMap.merge(key, msg, (old, added) -> old + "\n" + added);
    }

    public Map<String, String> getErrorInfMap() {
        return errorInfMap;
    }

    public boolean isSingleSelected() {
        return singleSelected;
    }

    public void setSingleSelected(boolean singleSelected) {
        this.singleSelected = singleSelected;
    }
}
