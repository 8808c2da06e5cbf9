/*
 * Carries the inputs of a standard-cost calculation and, afterwards, the task it was recorded
 * under. StandCostCalculateService reads the calculation date, the cost type id, the precision,
 * the BOM JSON map, the scope lines and the keycol map, and writes taskId back once it has saved
 * its task record.
 */
package kd.macc.cad.algox.input;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What a standard-cost calculation runs on, and the task it was recorded under. */
public class StandCostCalcParam {
    /**
     * Date that purchase prices must be valid on for a material without a BOM.
     */
    private Date calcDate;
    /**
     * Held as text but parsed as a long by the calculator, so it must contain a number.
     */
    private String costTypeId;
    /**
     * Decimal places of each result's total; it is 0 unless set.
     */
    private int priceprecision;
    private List<Long> matids;
    /**
     * Lists of BOM JSON strings per key; the calculator reads only the lists, never the keys.
     */
    private Map<Long, List<String>> manuOrgConfigBomInfoJsStrList;
    private int scopetype;
    private String appNum;
    private Boolean trackCalc;
    private long priceRuleScheme;
    /**
     * Each entry reads material@auxproperty@configuredcode@tracknumber, split on "@".
     */
    private List<String> wizardMatScopInfos;
    /**
     * Maps a keycol of material and configured code to the tracking numbers a scope may carry to
     * be calculated.
     */
    private Map<String, Set<Long>> matConfigCodeTrackNumMap;
    /**
     * Stays 0 until calculateForStruct stores the id of the task record it saved.
     */
    private Long taskId = 0L;

    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    public String getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }

    public Map<Long, List<String>> getManuOrgConfigBomInfoJsStrList() {
        return manuOrgConfigBomInfoJsStrList;
    }

    public void setManuOrgConfigBomInfoJsStrList(Map<Long, List<String>> manuOrgConfigBomInfoJsStrList) {
        this.manuOrgConfigBomInfoJsStrList = manuOrgConfigBomInfoJsStrList;
    }

    public void setScopetype(int scopetype) {
        this.scopetype = scopetype;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public void setTrackCalc(Boolean trackCalc) {
        this.trackCalc = trackCalc;
    }

    public void setPriceRuleScheme(long priceRuleScheme) {
        this.priceRuleScheme = priceRuleScheme;
    }

    public List<String> getWizardMatScopInfos() {
        return wizardMatScopInfos;
    }

    public void setWizardMatScopInfos(List<String> wizardMatScopInfos) {
        this.wizardMatScopInfos = wizardMatScopInfos;
    }

    public Map<String, Set<Long>> getMatConfigCodeTrackNumMap() {
        return matConfigCodeTrackNumMap;
    }

    public void setMatConfigCodeTrackNumMap(Map<String, Set<Long>> matConfigCodeTrackNumMap) {
        this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
