// Stand-in for the host platform: deletes the stored bills that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class DeleteServiceHelper {

    /** Answers how many bills were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : Store.find(entity, filters)) {
            if (Store.delete(entity, bill.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
