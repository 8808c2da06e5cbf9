// Stand-in for the host platform: flat queries over the in-memory store. Select fields take
// dotted paths and "as" aliases; a field of an entry gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Store.type(entity);
        List<String[]> fields = parseFields(selectFields);
        // Order fields that are not selected are read too (a database orders by any field) and
        // dropped after sorting.
        List<String> unselected = new ArrayList<>();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String key = part.trim().split("\\s+")[0];
            if (!key.isEmpty() && fields.stream().noneMatch(f -> f[1].equals(key))) {
                unselected.add(key);
                fields.add(new String[]{key, key});
            }
        }
        String entry = null;
        for (String[] f : fields) {
            String head = f[0].split("\\.")[0];
            if (type.getEntries().containsKey(head)) {
                entry = head;
            }
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            String head = f == null ? "" : f.getProperty().split("\\.")[0];
            if (entry == null && type.getEntries().containsKey(head)) {
                entry = head;
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject bill : Store.find(entity, filters)) {
            List<DynamicObject> entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
            if (entryRows != null && entryRows.isEmpty()) {
                // A bill without entry rows still gives one row, its entry fields empty (a left join).
                entryRows = Collections.singletonList(null);
            }
            for (int i = 0; entryRows == null ? i < 1 : i < entryRows.size(); i++) {
                DynamicObject flat = new DynamicObject(null);
                for (String[] f : fields) {
                    Object v;
                    if (f[0].startsWith("'") || f[0].matches("-?\\d+")) {
                        v = f[0].startsWith("'") ? f[0].substring(1, f[0].length() - 1) : Long.valueOf(f[0]);
                    } else if (entryRows != null && f[0].startsWith(entry + ".")) {
                        v = entryRows.get(i) == null ? null : entryRows.get(i).get(f[0].substring(entry.length() + 1));
                    } else {
                        v = bill.get(f[0]);
                    }
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    } else if (v == null && isRef(type, f[0])) {
                        v = 0L;
                    }
                    flat.values().put(f[1], v);
                }
                if (entryRows == null || QFilter.matchesAll(entryRows.get(i) == null ? bill : merged(bill, entry, entryRows.get(i)), filters)) {
                    out.add(flat);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            out.sort(order(orderBy));
        }
        out.forEach(flat -> flat.values().keySet().removeAll(unselected));
        return out;
    }

    /** The named query (the name is only for the host's tracing). */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static boolean isRef(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.");
        DynamicObjectType t = type.getEntries().containsKey(parts[0]) ? type.getEntries().get(parts[0]) : type;
        String last = parts[parts.length - 1];
        return "id".equals(last) || "masterid".equals(last) || t.refEntity(last) != null;
    }

    /** The bill with one entry row alone, so that entry conditions test that row. */
    private static DynamicObject merged(DynamicObject bill, String entry, DynamicObject row) {
        DynamicObject one = Store.copy(bill);
        DynamicObjectCollection rows = one.getDynamicObjectCollection(entry);
        rows.clear();
        rows.add(row);
        return one;
    }

    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }

    /** Each select item as {path, alias}; a path may be a constant: a number or a text in quotes. */
    public static List<String[]> parseFields(String selectFields) {
        List<String[]> out = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] p = item.trim().split("\\s+(?i:as\\s+)?");
            if (!p[0].isEmpty()) {
                out.add(new String[]{p[0], p.length > 1 ? p[p.length - 1] : p[0]});
            }
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    /**
     * orderBy is ignored here, so keys come in store order rather than sorted by the given fields
     * as the platform does.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.find(entity, filters)) {
            if (top < 0 || ids.size() < top) {
                ids.add(row.getPkValue());
            }
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (String[] f : parseFields(selectFields)) {
            names.add(f[1]);
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBy)) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(names.get(i));
            }
            values.add(v);
        }
        return new DataSet(names, values);
    }
}
