// Stands in for the Paper API: typed values under keys, kept on an entity.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.complexType().isInstance(values.get(key)); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // As on a server, a value read as another type than it was stored with is an error.
        if (value != null && !type.complexType().isInstance(value)) throw new IllegalArgumentException(key + " is not a " + type.complexType().getSimpleName());
        return type.complexType().cast(value);
    }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        if (replace) other.values.putAll(values); else values.forEach(other.values::putIfAbsent);
    }
}
