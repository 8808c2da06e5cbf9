package kd.macc.cad.common.price;

import java.math.BigDecimal;

/** The price of one cost element and sub-element of a priced material. */
public class CostInfoDetail {
    private final long element;
    private final long subElement;
    private final BigDecimal price;

    public CostInfoDetail(long element, long subElement, BigDecimal price) {
        this.element = element;
        this.subElement = subElement;
        this.price = price;
    }

    public long getElement() {
        return element;
    }

    public long getSubElement() {
        return subElement;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
