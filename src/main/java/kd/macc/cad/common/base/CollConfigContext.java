package kd.macc.cad.common.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The context of a collection by config scheme: per scheme its source rows and their target
 * bills, and per scheme id its field mapping and its cost object rule mapping.
 */
public class CollConfigContext extends CollectReportContext {
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new HashMap<>();
    private final Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>();
    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>();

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
