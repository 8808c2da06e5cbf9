package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a collection config engine run gives: per config, each source row and the target bill made
 * from it; per config id, the field mapping (target field to source field) and the cost object rule
 * mapping (cost object field to source field); per config, the tips met on the way (key "tip").
 */
public class TransferResult {
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> collConfigMappingMap = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new LinkedHashMap<>();
    private final Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = new LinkedHashMap<>();

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<DynamicObject, List<Map<String, Object>>> getConfigTransferResultMap() {
        return configTransferResultMap;
    }
}
