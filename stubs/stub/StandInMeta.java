// Stand-in for the Paper server: an item's meta, its data and, for a shulker box, the box's inventory.
package stub;

import java.util.*;

import org.bukkit.*;
import org.bukkit.block.BlockState;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.*;

public class StandInMeta implements BlockStateMeta, PersistentDataContainer {
    public String name = "";
    public List<String> lore;
    public StandInInventory state;
    final Map<NamespacedKey, Map.Entry<PersistentDataType<?, ?>, Object>> data = new HashMap<>();

    public StandInMeta(Material type) {
        if (type.name().endsWith("SHULKER_BOX")) {
            state = new StandInInventory(InventoryType.SHULKER_BOX, null);
        }
    }

    public StandInMeta copy() {
        StandInMeta copy = new StandInMeta(Material.AIR);
        copy.name = name;
        copy.lore = lore;
        copy.state = state == null ? null : state.copy();
        copy.data.putAll(data);
        return copy;
    }

    public void setDisplayName(String name) { this.name = name; }
    public String getDisplayName() { return name; }
    /**
     * Null throws here, where Bukkit removes the lore.
     */
    public void setLore(List<String> lore) { this.lore = List.copyOf(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return this; }
    public BlockState getBlockState() { return state.copy(); }
    public void setBlockState(BlockState blockState) { state = ((StandInInventory) blockState).copy(); }
    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) { data.put(key, Map.entry(type, value)); }
    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) { return data.containsKey(key) && data.get(key).getKey() == type; }

    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) { return has(key, type) ? (Z) data.get(key).getValue() : null; }

    List<Object> fields() { return Arrays.asList(name, lore, data, state); }

    @Override
    public boolean equals(Object other) { return other instanceof StandInMeta && fields().equals(((StandInMeta) other).fields()); }
}
