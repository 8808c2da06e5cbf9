// Stand-in for the host platform: bill numbers from a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    /**
     * obj and orgId are ignored: every number is the upper-case entity name, a dash and a
     * six-digit counter, for example ENTITY-000001, instead of the configured code rule.
     */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            int n = COUNTERS.merge(entity, 1, Integer::sum);
            numbers[i] = entity.toUpperCase() + "-" + String.format("%06d", n);
        }
        return numbers;
    }

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return getBatchNumber(entity, obj, orgId, 1)[0];
    }
}
