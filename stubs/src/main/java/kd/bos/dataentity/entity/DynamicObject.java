// Stand-in for the host platform: an entity row whose values are read and written by property
// name or dotted path. Base-data fields hold an id and are read as the referenced row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.getOrDefault("id", 0L);
    }

    public boolean containsProperty(String prop) {
        return type == null ? values.containsKey(prop) : type.hasProperty(prop);
    }

    public void set(String prop, Object value) {
        if (type != null && prop.endsWith("_id") && type.refEntity(prop.substring(0, prop.length() - 3)) != null) {
            prop = prop.substring(0, prop.length() - 3);
        }
        if (type != null && type.refEntity(prop) != null && value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        values.put(prop, Store.convert(type == null ? null : type.getFields().get(prop), value));
    }

    public Object get(String prop) {
        if (type != null && prop.indexOf('.') < 0) {
            prop = type.canonical(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0 && !values.containsKey(prop)) {
            Object head = get(prop.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
        }
        if (type != null && prop.endsWith("_id") && type.refEntity(prop.substring(0, prop.length() - 3)) != null) {
            return Store.key(Store.convert(type.getFields().get(prop.substring(0, prop.length() - 3)), values.get(prop.substring(0, prop.length() - 3))));
        }
        if (type != null && type.getEntries().containsKey(prop)) {
            return values.computeIfAbsent(prop, p -> new DynamicObjectCollection(type.getEntries().get(p)));
        }
        Object value = values.get(prop);
        String ref = type == null ? null : type.refEntity(prop);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            Object id = Store.key(value);
            return Long.valueOf(0L).equals(id) ? null : Store.reference(ref, id);
        }
        if (value == null && type != null) {
            return Store.convert(type.getFields().get(prop), null);
        }
        return value;
    }

    /** Every value a dotted path reaches, through each row of the entries it passes. */
    public List<Object> getAll(String prop) {
        List<Object> out = new ArrayList<>();
        int dot = prop.indexOf('.');
        Object head = dot > 0 && !values.containsKey(prop) ? get(prop.substring(0, dot)) : get(prop);
        if (dot > 0 && !values.containsKey(prop)) {
            List<?> rows = head instanceof DynamicObjectCollection ? (List<?>) head : head instanceof DynamicObject ? List.of(head) : List.of();
            for (Object row : rows) {
                out.addAll(((DynamicObject) row).getAll(prop.substring(dot + 1)));
            }
        } else {
            out.add(head);
        }
        return out;
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) get(prop);
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : v.toString();
    }

    public LocaleString getLocaleString(String prop) {
        Object v = get(prop);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
