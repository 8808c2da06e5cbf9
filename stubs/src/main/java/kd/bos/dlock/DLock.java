// Stand-in for the host platform: a named lock held in this process.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String name;
    private boolean mine;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            mine = mine || HELD.add(name);
            return mine;
        }
    }

    /**
     * This stub ignores the wait and tries once; the platform's lock waits up to millis.
     */
    public boolean tryLock(long millis) {
        return tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            if (mine) {
                HELD.remove(name);
                mine = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
