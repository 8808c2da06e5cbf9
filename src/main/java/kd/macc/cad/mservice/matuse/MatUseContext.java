/*
 * Holds the state of one material usage collection run: its arguments, two flags, and the maps and
 * sets its steps fill and read. Every collection field is final and created with the object. Each
 * getter hands out that same live instance, so what one step puts in is what the later steps see.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollConfigContext;

/** The shared state of one material usage collection run; a step that sets continueExecute false stops the later ones. */
public class MatUseContext extends CollConfigContext {
    private MatUseArgs matUseArgs;
    /**
     * Starts true, so a run goes on until some step turns it off; nothing here turns it back on.
     */
    private boolean continueExecute = true;
    private boolean validate;
    private final Map<String, String> responseInfo = new HashMap<>();
    /** 成本中心，key:核算组织id + 计算方法 */
    private final Map<String, List<Long>> orgMethodCostCenters = new HashMap<>();
    private final Map<Long, List<Map<String, Date>>> orgImportScopeDate = new HashMap<>();
    private final Map<String, DynamicObject> rulesMap = new HashMap<>();
    /** key:成本核算维度id，value:维度规则 */
    private final Map<Long, String> dimensionAndRuleMap = new HashMap<>();
    /** 以前归集过的源单行，key:源单行id，value:材料耗用归集单id */
    private final Map<Long, Long> idEntryIdCompleteMap = new HashMap<>();
    /** 本次归集过的源单行，单据类型@单据编号@行号 */
    private final Set<String> existBillNos = new HashSet<>();
    /**
     * Unlike existBillNos, this list keeps duplicates in the order they were added, so a bill
     * added twice stays twice.
     */
    private final List<DynamicObject> newBillList = new ArrayList<>();
    /** 成本核算对象id@成本中心id */
    private final Set<String> costObjCcSet = new HashSet<>();

    /**
     * Null until setMatUseArgs is called; the setter keeps the given reference as it is.
     */
    public MatUseArgs getMatUseArgs() {
        return matUseArgs;
    }

    public void setMatUseArgs(MatUseArgs matUseArgs) {
        this.matUseArgs = matUseArgs;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, Long> getIdEntryIdCompleteMap() {
        return idEntryIdCompleteMap;
    }

    /**
     * Set.add answers false for a key already present, so a caller can use that answer to skip a
     * source row already collected in this run.
     */
    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    public List<DynamicObject> getNewBillList() {
        return newBillList;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }
}
