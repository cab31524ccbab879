// Paper API stand-in.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String id;

    /**
     * The key is not checked here; Bukkit throws on invalid characters.
     */
    public NamespacedKey(Plugin plugin, String key) { id = plugin.getName().toLowerCase(Locale.ROOT) + ":" + key; }

    @Override
    public boolean equals(Object other) { return other instanceof NamespacedKey && ((NamespacedKey) other).id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }
}
