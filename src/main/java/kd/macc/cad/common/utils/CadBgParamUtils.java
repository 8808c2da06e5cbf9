package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Background parameters (cad_bgparam), kept as key and text value. */
public final class CadBgParamUtils {

    private CadBgParamUtils() {
    }

    /** The parameter as a whole number, or the default when it is absent or not a number. */
    public static int getScmParamForInt(String key, int defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{new QFilter("key", "=", key)});
        try {
            return param == null ? defaultValue : Integer.parseInt(param.getString("value").trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }
}
