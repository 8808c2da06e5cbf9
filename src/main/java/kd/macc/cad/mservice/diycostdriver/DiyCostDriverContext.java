package kd.macc.cad.mservice.diycostdriver;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/** The shared state of one self-defined cost driver collection run. */
public class DiyCostDriverContext extends CollectReportContext {
    private DiyCostDriverArgs diyCostDriverArgs;
    /** 成本对象规则，key:规则编码 */
    private final Map<String, DynamicObject> acctOrgObjRules = new HashMap<>();
    /** 归集配置方案下源单与目标单的对应关系 */
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new HashMap<>();
    private final Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>();
    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>();

    public DiyCostDriverArgs getDiyCostDriverArgs() {
        return diyCostDriverArgs;
    }

    public void setDiyCostDriverArgs(DiyCostDriverArgs diyCostDriverArgs) {
        this.diyCostDriverArgs = diyCostDriverArgs;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }
}
