// Stand-in for the host platform: ids from the store's sequence.
package kd.bos.id;

import kd.bos.store.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
