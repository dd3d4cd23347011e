/*
 * Holds a ConcurrentHashMap subclass whose put accepts null keys or values by storing nothing for
 * them.
 */
package com.torsazo.log.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Utils {
    public static class NullableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
        public NullableConcurrentHashMap() {
        }

        // Null keys or values are silently ignored instead of throwing.
        @Override
        public V put(K key, V value) {
            if (key == null || value == null) {
                // The null returned here is also what put returns for a key with no earlier
                // mapping, so callers cannot tell a dropped entry from a new one.
                return null;
            }
            return super.put(key, value);
        }

        public NullableConcurrentHashMap(Map<? extends K, ? extends V> map) {
            super(map);
        }
    }
}
