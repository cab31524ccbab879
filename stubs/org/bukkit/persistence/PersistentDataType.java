// Paper API stand-in.
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {
    /**
     * Bare markers, unlike Bukkit's converting constants.
     */
    PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>() { };
    PersistentDataType<String, String> STRING = new PersistentDataType<>() { };
}
