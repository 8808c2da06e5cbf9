package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** One supplier of a priced material: its quota ratio and unit price. */
public class Supplier {
    private long supplierId;
    private BigDecimal quoaratio = BigDecimal.ZERO;
    private BigDecimal unitPrice = BigDecimal.ZERO;
    private boolean manualPrice;
    private final Map<String, Object> extFieldMap = new HashMap<>();

    public Supplier(long supplierId, BigDecimal quoaratio, BigDecimal unitPrice) {
        this.supplierId = supplierId;
        this.quoaratio = quoaratio;
        this.unitPrice = unitPrice;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public BigDecimal getQuoaratio() {
        return quoaratio;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public boolean isManualPrice() {
        return manualPrice;
    }

    /** Further supplier entry fields, written to the bill's entry where it has them. */
    public Map<String, Object> getExtFieldMap() {
        return extFieldMap;
    }
}
