package kd.macc.cad.common.lock;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Locks a batch of keys of one cost type for one kind of run at once. The keys are held in this
 * process; each is taken or refused on its own, and the refused ones are reported.
 */
public class RedisBatchLock {
    private static final Set<String> HELD = new HashSet<>();
    private final String prefix;
    private final Set<String> keys;
    private final Set<String> lockFailedKeys = new LinkedHashSet<>();
    private final Set<String> lockedKeys = new HashSet<>();

    public RedisBatchLock(String type, Long costType, Set<String> keys, String appNum) {
        this.prefix = appNum + "@" + type + "@" + costType + "@";
        this.keys = new LinkedHashSet<>(keys);
    }

    public void lock() {
        synchronized (HELD) {
            for (String key : keys) {
                if (HELD.add(prefix + key)) {
                    lockedKeys.add(key);
                } else {
                    lockFailedKeys.add(key);
                }
            }
        }
    }

    public Set<String> getLockFailedKeys() {
        return lockFailedKeys;
    }

    /** Releases those of the keys that this lock took. */
    public void unlock(Set<String> keysToRelease) {
        synchronized (HELD) {
            for (String key : keysToRelease) {
                if (lockedKeys.remove(key)) {
                    HELD.remove(prefix + key);
                }
            }
        }
    }
}
