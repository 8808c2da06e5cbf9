// Stand-in for the host platform: loads whole bills from the in-memory store and makes new ones.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    /**
     * selectProperties is ignored, so every stored field comes back filled, while the platform's
     * load fills only the selected properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.find(entity, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            rows.sort(QueryServiceHelper.order(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.find(type.getName(), new QFilter("id", "in", pks)).toArray(new DynamicObject[0]);
    }

    /**
     * No cache is kept here: each call reads fresh copies from the store, so rows saved a moment
     * ago are always seen.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject row : Store.find(entity, filters)) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        List<DynamicObject> rows = Store.find(entity, new QFilter("id", "=", pk));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
