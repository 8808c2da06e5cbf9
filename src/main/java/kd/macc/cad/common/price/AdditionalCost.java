package kd.macc.cad.common.price;

import java.math.BigDecimal;

/** A cost added to an outsourcing price under its own element and sub-element. */
public class AdditionalCost {
    private final long element;
    private final long subElement;
    private final BigDecimal amount;

    public AdditionalCost(long element, long subElement, BigDecimal amount) {
        this.element = element;
        this.subElement = subElement;
        this.amount = amount;
    }

    public long getElement() {
        return element;
    }

    public long getSubElement() {
        return subElement;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
