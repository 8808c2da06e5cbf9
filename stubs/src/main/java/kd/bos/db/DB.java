// Stand-in for the host platform: ids from the store's sequence for a table.
package kd.bos.db;

import kd.bos.store.Store;

public class DB {

    public static long genLongId(String table) {
        return Store.newId();
    }
}
