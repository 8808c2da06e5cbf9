package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Values gathered from rows. */
public final class DynamicObjectHelper {

    private DynamicObjectHelper() {
    }

    /** The distinct ids in a field of the rows, in the rows' order. */
    public static List<Long> getIdList(Collection<DynamicObject> rows, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return new ArrayList<>(ids);
    }
}
