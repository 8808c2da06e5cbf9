package kd.macc.cad.common.utils;

import java.util.UUID;

/** Random identifiers. */
public final class UUIDUtils {

    private UUIDUtils() {
    }

    /** The first n characters of a random UUID without its dashes. */
    public static String getUUIDN(int n) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, n);
    }
}
