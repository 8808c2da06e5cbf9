// Stand-in for the host platform: objects read from their JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null || json.isBlank() ? null : JSON.parseObject(json, type);
    }
}
