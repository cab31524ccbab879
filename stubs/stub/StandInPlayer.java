// Stand-in for the Paper server: an online player, the first hotbar slot as the hand.
package stub;

import java.util.*;

import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {
    public final String name;
    public final StandInInventory inventory = new StandInInventory(InventoryType.PLAYER, null);
    public final Map<String, MetadataValue> metadata = new HashMap<>();
    public InventoryView view;
    public ItemStack cursor;
    public Sound heard;

    public StandInPlayer(String name) { this.name = name; }
    public void sendMessage(String message) { System.out.println("[" + name + "] " + message); }
    /**
     * One value per key, whatever the plugin; Bukkit keeps a value per owning plugin.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    public List<MetadataValue> getMetadata(String key) { return metadata.containsKey(key) ? List.of(metadata.get(key)) : List.of(); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    public void removeMetadata(String key, Plugin owningPlugin) { metadata.remove(key); }
    public Location getLocation() { return new Location(); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        heard = sound;
        System.out.println(name + " hears " + sound);
    }

    /**
     * Any open view is replaced without a close event, which Bukkit fires for the old view.
     */
    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView() {
            public Inventory getTopInventory() {
                return inventory;
            }
        };
        return view;
    }

    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemInHand() { return inventory.slots[0] == null ? new ItemStack(Material.AIR, 0) : inventory.slots[0]; }
}
