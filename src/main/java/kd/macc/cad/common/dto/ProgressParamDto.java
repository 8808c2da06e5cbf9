package kd.macc.cad.common.dto;

/** The progress of a long run as its page shows it: what is done, how far of how much. */
public class ProgressParamDto {
    private String opContent;
    private Integer complete = 0;
    private Integer total = 0;
    private String unit;
    private long durationTimes;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDurationTimes(long durationTimes) {
        this.durationTimes = durationTimes;
    }
}
