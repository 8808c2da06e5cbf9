/*
 * A line is identified by billno and seq, which are fixed when the object is built, while the bill
 * type, source bill type and reason can be changed later. One constructor records a reason and the
 * other records a book date.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/** A source bill line that a collection could not take, with the reason. */
public class CollectDiff {
    private final String billno;
    private final Integer seq;
    private String billType;
    private String srcbillType;
    private Date bookdate;
    private String reason;

    public CollectDiff(String billno, Integer seq, String billtype, String reason) {
        this.billno = billno;
        this.seq = seq;
        this.billType = billtype;
        this.reason = reason;
    }

    /**
     * The reason stays null until setReason is called; the book date, which has no setter, is set
     * only here.
     */
    public CollectDiff(String billno, Integer seq, String billtype, Date bookdate) {
        this.billno = billno;
        this.seq = seq;
        this.billType = billtype;
        this.bookdate = bookdate;
    }

    public String getBillno() {
        return billno;
    }

    public Integer getSeq() {
        return seq;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getSrcbillType() {
        return srcbillType;
    }

    public void setSrcbillType(String srcbillType) {
        this.srcbillType = srcbillType;
    }

    public Date getBookdate() {
        return bookdate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
