/*
 * Extends the common collection config context with this run's arguments and a rule map. The
 * arguments are null until setDiyCostDriverArgs is called. The map is created once and handed out
 * as is.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollConfigContext;

/** The shared state of one self-defined cost driver collection run. */
public class DiyCostDriverContext extends CollConfigContext {
    private DiyCostDriverArgs diyCostDriverArgs;
    /** 成本对象规则，key:规则编码 */
    private final Map<String, DynamicObject> acctOrgObjRules = new HashMap<>();

    public DiyCostDriverArgs getDiyCostDriverArgs() {
        return diyCostDriverArgs;
    }

    public void setDiyCostDriverArgs(DiyCostDriverArgs diyCostDriverArgs) {
        this.diyCostDriverArgs = diyCostDriverArgs;
    }

    /**
     * Returns the live map, not a copy, so rules put through it stay visible to every user of this
     * context.
     */
    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }
}
