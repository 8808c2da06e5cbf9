/*
 * Plain mutable holder; the three ids read 0, appnum null and mergeBill false until their setters
 * run.
 */
package kd.macc.cad.common.dto;

/** Which fees to allocate: org, cost account and period; the calling app and whether bills merge. */
public class MfgFeeAllocImportParam {
    private long org;
    private long costaccount;
    private long period;
    private String appnum;
    /**
     * When false, which is its default, callers read that the allocation bills are not to be
     * merged.
     */
    private boolean mergeBill;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(long costaccount) {
        this.costaccount = costaccount;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public void setMergeBill(boolean mergeBill) {
        this.mergeBill = mergeBill;
    }
}
