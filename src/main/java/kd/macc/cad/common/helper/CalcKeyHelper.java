package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * The calculation key of a bill: the values of its calculation dimensions joined by "@", kept in
 * cad_calckey so that each distinct key has one id.
 */
public final class CalcKeyHelper {
    private static final String[] DIMENSIONS = {"material", "auxpty", "configuredcode", "tracknumber", "project"};

    private CalcKeyHelper() {
    }

    /** The key of the bill's dimension fields; create adds the key to cad_calckey when it is new. */
    public static Keycol getCalcKey(DynamicObject bill, boolean create) {
        Map<String, Object> values = new HashMap<>(8);
        for (String dimension : DIMENSIONS) {
            if (bill.containsProperty(dimension)) {
                values.put(dimension, bill.getLong(dimension));
            }
        }
        return getCalcKey(values, new ArrayList<>(), create);
    }

    /** The key of the given dimension values, followed by the values of the further fields named. */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> otherFields, boolean create) {
        List<String> fields = new ArrayList<>(List.of(DIMENSIONS));
        fields.addAll(otherFields);
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            Object value = values.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            key.append(key.length() == 0 ? "" : "@").append(value == null ? 0L : value);
        }
        String keycol = key.toString();
        DynamicObject row = QueryServiceHelper.queryOne("cad_calckey", "id", new QFilter[]{new QFilter("keycol", "=", keycol)});
        if (row != null) {
            return new Keycol(keycol, row.getLong("id"));
        }
        if (!create) {
            return new Keycol(keycol, 0L);
        }
        DynamicObject calcKey = BusinessDataServiceHelper.newDynamicObject("cad_calckey");
        calcKey.set("keycol", keycol);
        SaveServiceHelper.save(new DynamicObject[]{calcKey});
        return new Keycol(keycol, calcKey.getLong("id"));
    }
}
