// Stand-in for the host platform: an entity type read from the schema in src/main/resources.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        fields.put("id", "long");
    }

    public String getName() {
        return name;
    }

    /** Field types: long, int, decimal, string, boolean, date, basedata:ENTITY. */
    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public boolean hasProperty(String prop) {
        return fields.containsKey(prop) || entries.containsKey(prop);
    }

    /** The declared name of a field or entry, its case ignored; the given name when there is none. */
    public String canonical(String prop) {
        if (hasProperty(prop)) {
            return prop;
        }
        for (String name : fields.keySet()) {
            if (name.equalsIgnoreCase(prop)) {
                return name;
            }
        }
        return prop;
    }

    /** The entity a base-data field refers to, or null for a plain field. */
    public String refEntity(String prop) {
        String t = fields.get(prop);
        return t != null && t.startsWith("basedata:") ? t.substring(9) : null;
    }
}
