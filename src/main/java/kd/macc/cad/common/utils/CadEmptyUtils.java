/*
 * Treats a value as empty when it is null, a zero number, whitespace-only text, or an empty
 * collection, map or object array.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/** Emptiness as the module reads it: null, a zero id or number, blank text, no elements. */
public final class CadEmptyUtils {

    private CadEmptyUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof BigDecimal) {
            // Uses the sign rather than equals, so 0.00 counts as empty too.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0D;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Primitive arrays are not Object[] and fall through to false.
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }
}
