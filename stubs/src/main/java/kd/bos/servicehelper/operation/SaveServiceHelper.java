// Stand-in for the host platform: saves bills into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Store.save(objs);
        return objs;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return save(objs);
    }

    public static void update(DynamicObject[] objs) {
        Store.save(objs);
    }
}
