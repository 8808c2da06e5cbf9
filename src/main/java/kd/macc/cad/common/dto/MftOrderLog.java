/*
 * Immutable record of one quantity change, set once in the constructor and only read afterwards.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;

/** A change of planned quantity logged against a manufacturing order line. */
public class MftOrderLog {
    /**
     * Boxed, so it can be null, unlike the primitive ids elsewhere.
     */
    private final Long logId;
    private final String billNo;
    /**
     * Kept as BigDecimal, so the exact decimal quantity passed in is held without rounding.
     */
    private final BigDecimal changeQty;
    private final String source;
    private final Date bizTime;

    public MftOrderLog(Long logId, String billNo, BigDecimal changeQty, String source, Date bizTime) {
        this.logId = logId;
        this.billNo = billNo;
        this.changeQty = changeQty;
        this.source = source;
        this.bizTime = bizTime;
    }

    public Long getLogId() {
        return logId;
    }

    public String getBillNo() {
        return billNo;
    }

    public BigDecimal getChangeQty() {
        return changeQty;
    }

    public String getSource() {
        return source;
    }

    public Date getBizTime() {
        return bizTime;
    }
}
