// Stand-in for the host platform's database: entity rows kept in memory, described by the schema
// file schema.json on the class path, filled from a JSON data file.
package kd.bos.store;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, DynamicObjectType> TYPES = loadSchema();
    private static Map<String, Map<Object, DynamicObject>> rows = new LinkedHashMap<>();
    /**
     * Ids count up from 100001 in each run and start again when the process restarts, while the
     * platform's ids stay unique across runs.
     */
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private Store() {
    }

    private static Map<String, DynamicObjectType> loadSchema() {
        Map<String, DynamicObjectType> types = new LinkedHashMap<>();
        try (InputStream in = Store.class.getResourceAsStream("/schema.json")) {
            JSONObject schema = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String entity : schema.keySet()) {
                types.put(entity, buildType(new MainEntityType(entity), schema.getJSONObject(entity)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("schema.json cannot be read", e);
        }
        return types;
    }

    private static DynamicObjectType buildType(DynamicObjectType type, JSONObject def) {
        for (String field : def.keySet()) {
            Object t = def.get(field);
            if (t instanceof JSONObject) {
                DynamicObjectType entry = buildType(new DynamicObjectType(field), (JSONObject) t);
                entry.getFields().putIfAbsent("seq", "int");
                type.getEntries().put(field, entry);
            } else {
                type.getFields().put(field, t.toString());
            }
        }
        return type;
    }

    public static DynamicObjectType type(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return type;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** A value in the form the field's type keeps. */
    public static Object convert(String fieldType, Object v) {
        if (fieldType == null) {
            return v;
        }
        switch (fieldType) {
            case "decimal":
                return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            case "int":
                return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
            case "boolean":
                return v == null ? Boolean.FALSE : v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
            case "date":
                return v instanceof String ? parseDate((String) v) : v instanceof Number ? new Date(((Number) v).longValue()) : v;
            default:
                if (fieldType.startsWith("basedata:")) {
                    return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : v instanceof DynamicObject ? v : key(v.toString());
                }
                return v;
        }
    }

    /** A key as the store keeps it: numbers as long, entity numbers (string ids) as text. */
    public static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        // An all-digit text key becomes a long, so "007" and 7 name the same row here, unlike a
        // database, which keeps a text key as text.
        return id.toString().matches("-?\\d+") ? (Object) Long.parseLong(id.toString()) : id;
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s, e);
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        type(entity);
        return rows.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /** The referenced row, or a row holding the id alone when the store has none. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObject row = table(entity).get(id);
        if (row == null) {
            row = new DynamicObject(type(entity));
            row.set("id", id);
        }
        return row;
    }

    /** Copies of the stored rows of an entity that pass every filter. */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matchesAll(row, filters)) {
                out.add(copy(row));
            }
        }
        return out;
    }

    /** Stores copies of the rows, giving new rows and entry rows their ids. */
    public static void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), copy(obj));
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (Long.valueOf(0L).equals(key(obj.getPkValue()))) {
            obj.set("id", newId());
        }
        for (String entry : obj.getDynamicObjectType().getEntries().keySet()) {
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                assignIds(row);
            }
        }
    }

    public static boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rowsCopy.add(copy(row));
                }
                v = rowsCopy;
            }
            copy.values().put(e.getKey(), v);
        }
        return copy;
    }

    /** A copy of the whole store, for rolling a transaction back. */
    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snap = new LinkedHashMap<>();
        rows.forEach((entity, table) -> {
            Map<Object, DynamicObject> t = new LinkedHashMap<>();
            table.forEach((id, row) -> t.put(id, copy(row)));
            snap.put(entity, t);
        });
        return snap;
    }

    public static void restore(Map<String, Map<Object, DynamicObject>> snap) {
        rows = snap;
    }

    public static void clear() {
        rows = new LinkedHashMap<>();
    }

    /** Fills the store from JSON text: {"entity": [ {field: value, entry: [ {...} ]} ]}. */
    public static void fill(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            JSONArray list = data.getJSONArray(entity);
            for (int i = 0; i < list.size(); i++) {
                save(build(type(entity), list.getJSONObject(i)));
            }
        }
    }

    private static DynamicObject build(DynamicObjectType type, JSONObject values) {
        DynamicObject obj = new DynamicObject(type);
        for (String field : values.keySet()) {
            DynamicObjectType entry = type.getEntries().get(field);
            if (entry == null) {
                obj.set(field, values.get(field));
                continue;
            }
            JSONArray list = values.getJSONArray(field);
            for (int i = 0; i < list.size(); i++) {
                DynamicObject row = build(entry, list.getJSONObject(i));
                if (row.getInt("seq") == 0) {
                    row.set("seq", i + 1);
                }
                obj.getDynamicObjectCollection(field).add(row);
            }
        }
        return obj;
    }
}
