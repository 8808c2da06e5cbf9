package kd.macc.cad.common.utils;

import java.util.Map;

/** Puts a message of a type into a response map; a second message is joined to the first by a new line. */
public final class MsgUtils {

    private MsgUtils() {
    }

    public static void putMsg2Map(String type, String msg, Map<String, String> responseInfo) {
        responseInfo.put("type", type);
        String old = responseInfo.get("msg");
        responseInfo.put("msg", old == null || old.isEmpty() ? msg : old + "\n" + msg);
    }
}
