/*
 * Accumulates what one collection run observes and turns it into a "cad_collectreport" bill at the
 * end. While the run works, the log methods append newline-ended lines to two text buffers, while
 * logError and setError set the error flag. logStatusChange keeps only the latest status code. The
 * cost-center setters file id lists under fixed codes. transfer2Dynamic reads all of this state,
 * plus the diffs that callers add through getCollectDiffs, into a fresh bill on each call.
 */
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;

/** What one collection run saw: checks, details, tips, errors, status, cost centers and the lines it left out. */
public class CollectReport {
    /**
     * Used only by logError, so a failure reaches the server log as well as the report's detail
     * text.
     */
    private static final Log logger = LogFactory.getLog(CollectReport.class);

    /**
     * Drawn once when the report is built, so every transfer2Dynamic call writes the same id.
     */
    private final long id = ID.genLongId();
    private final String entity;
    /**
     * Returned as the live list, so callers such as CollectReportHelper.saveCollectReport add
     * diffs to it directly, and each one becomes an entry line.
     */
    private final List<CollectDiff> collectDiffs = new ArrayList<>();
    /**
     * Filled by callers through the getter (source id to cost center); transfer2Dynamic does not
     * write it to the bill.
     */
    private final Map<Long, Long> srcCostCenterMap = new HashMap<>();
    private final StringBuilder checkDesc = new StringBuilder();
    private final StringBuilder detail = new StringBuilder();
    /**
     * Keyed by the codes "CU", "FL", "FP", "PZ" and "REPRO"; calling a setter again replaces that
     * code's earlier list.
     */
    private final Map<String, List<Long>> costCenters = new HashMap<>();
    /**
     * Kept only for callers; it is not part of the saved bill.
     */
    private QFilter timeQf;
    private boolean error;
    /**
     * Stays null until logStatusChange runs, and null is then what the bill stores.
     */
    private String status;

    public CollectReport(String entity) {
        this.entity = entity;
    }

    public long getId() {
        return id;
    }

    public List<CollectDiff> getCollectDiffs() {
        return collectDiffs;
    }

    public Map<Long, Long> getSrcCostCenterMap() {
        return srcCostCenterMap;
    }

    public QFilter getTimeQf() {
        return timeQf;
    }

    public void setTimeQf(QFilter timeQf) {
        this.timeQf = timeQf;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Each call adds one line, so logCheckDesc("a") then logCheckDesc("b") leaves "a\nb\n".
     */
    public void logCheckDesc(String desc) {
        checkDesc.append(desc).append('\n');
    }

    public void logReportDetail(String line) {
        detail.append(line).append('\n');
    }

    /**
     * Goes to the same buffer as logReportDetail; logTip("Tip", "x") adds "Tip: x\n".
     */
    public void logTip(String title, String msg) {
        detail.append(title).append(": ").append(msg).append('\n');
    }

    /**
     * Unlike the other log methods, this one also sets the error flag, and nothing here resets it
     * except setError(false).
     */
    public void logError(Throwable e, String msg) {
        logger.error(msg, e);
        error = true;
        detail.append(msg).append('\n');
    }

    /**
     * Each call overwrites the status, so only the last change counts; REMIND stores "C".
     */
    public void logStatusChange(CollectStatus collectStatus, String msg) {
        status = collectStatus.getValue();
        detail.append(msg).append('\n');
    }

    public void setCuCostCenters(List<Long> ids) {
        costCenters.put("CU", ids);
    }

    public void setFlCostCenters(List<Long> ids) {
        costCenters.put("FL", ids);
    }

    public void setFpCostCenters(List<Long> ids) {
        costCenters.put("FP", ids);
    }

    public void setPzCostCenters(List<Long> ids) {
        costCenters.put("PZ", ids);
    }

    public void setReProCostCenters(List<Long> ids) {
        costCenters.put("REPRO", ids);
    }

    /** The report as a "cad_collectreport" bill with one entry line per left-out source line. */
    public DynamicObject transfer2Dynamic() {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_collectreport");
        report.set("id", id);
        report.set("entity", entity);
        report.set("status", status);
        report.set("error", error);
        report.set("checkdesc", checkDesc.toString());
        report.set("detail", detail.toString());
        // The map's toString, such as "{CU=[1, 2]}", in HashMap order.
        report.set("costcenters", costCenters.toString());
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        for (CollectDiff diff : collectDiffs) {
            DynamicObject entry = entries.addNew();
            entry.set("billno", diff.getBillno());
            entry.set("seq", diff.getSeq());
            entry.set("billtype", diff.getBillType());
            entry.set("srcbilltype", diff.getSrcbillType());
            entry.set("bookdate", diff.getBookdate());
            entry.set("reason", diff.getReason());
        }
        return report;
    }
}
