/*
 * Holds one pricing result that PurchasePricing builds per material, auxiliary property and
 * resource, and hands to the subclass transforms. The three ids are set only by the constructor,
 * and the element pair only together through setElement. The supplier, cost-detail and
 * additional-cost lists are final and handed out as they are, so callers fill them in place.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** One pricing result of a rule: what is priced, its amount, suppliers and cost details. */
public class PricePluginPojo {
    private long materialId;
    private long auxptyId;
    private long elementId;
    private long subElementId;
    private long resourceId;
    private long resourceUnit;
    private long currency;
    private String dataSrc;
    private String calcBasis;
    /**
     * Quantity and amount start at zero rather than null, so a result that is never priced still
     * reads as zero.
     */
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Starts false until setEffFlag is called.
     */
    private boolean effFlag;
    private final List<Supplier> suppliers = new ArrayList<>();
    private final List<CostInfoDetail> costInfoDetailList = new ArrayList<>();
    private final List<AdditionalCost> additionalCosts = new ArrayList<>();

    public PricePluginPojo(long materialId, long auxptyId, long resourceId) {
        this.materialId = materialId;
        this.auxptyId = auxptyId;
        this.resourceId = resourceId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    /**
     * Element and sub-element are always set as a pair, taken from the pricing rule.
     */
    public void setElement(long elementId, long subElementId) {
        this.elementId = elementId;
        this.subElementId = subElementId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public long getResourceUnit() {
        return resourceUnit;
    }

    public void setResourceUnit(long resourceUnit) {
        this.resourceUnit = resourceUnit;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public void setCalcBasis(String calcBasis) {
        this.calcBasis = calcBasis;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isEffFlag() {
        return effFlag;
    }

    public void setEffFlag(boolean effFlag) {
        this.effFlag = effFlag;
    }

    /**
     * The live list, not a copy; PurchasePricing adds one Supplier per source row here.
     */
    public List<Supplier> getSuppliers() {
        return suppliers;
    }

    /**
     * PurchasePricing adds one entry here carrying the rule's element pair and the weighted
     * amount.
     */
    public List<CostInfoDetail> getCostInfoDetailList() {
        return costInfoDetailList;
    }

    /**
     * The live list, filled in place by whoever adds additional costs.
     */
    public List<AdditionalCost> getAdditionalCosts() {
        return additionalCosts;
    }
}
