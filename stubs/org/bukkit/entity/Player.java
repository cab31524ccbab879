// Paper API stand-in.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.*;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender {
    void setMetadata(String key, MetadataValue value);
    List<MetadataValue> getMetadata(String key);
    boolean hasMetadata(String key);
    void removeMetadata(String key, Plugin owningPlugin);
    Location getLocation();
    void playSound(Location location, Sound sound, float volume, float pitch);
    InventoryView openInventory(Inventory inventory);
    PlayerInventory getInventory();
    ItemStack getItemInHand();
}
