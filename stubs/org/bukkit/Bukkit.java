// Paper API stand-in.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;
import org.bukkit.scheduler.BukkitScheduler;
import stub.*;

public final class Bukkit {
    public static Collection<? extends Player> getOnlinePlayers() { return StandInServer.running.players.values(); }
    /**
     * Exact names only, ignoring case; Bukkit also falls back to an online player whose name
     * starts with the given text.
     */
    public static Player getPlayer(String name) { return StandInServer.running.players.get(name.toLowerCase()); }
    public static Recipe getRecipe(NamespacedKey key) { return StandInServer.running.recipes.get(key); }
    public static boolean removeRecipe(NamespacedKey key) { return StandInServer.running.recipes.remove(key) != null; }
    public static boolean addRecipe(Recipe recipe) { return StandInServer.running.recipes.putIfAbsent(((ShapedRecipe) recipe).getKey(), recipe) == null; }
    public static Inventory createInventory(InventoryHolder owner, InventoryType type, String title) { return new StandInInventory(type, title); }
    public static Inventory createInventory(InventoryHolder owner, InventoryType type) { return new StandInInventory(type, null); }
    public static BukkitScheduler getScheduler() { return StandInServer.running; }
}
