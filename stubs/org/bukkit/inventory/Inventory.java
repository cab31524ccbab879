// Paper API stand-in.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    void clear();
    InventoryType getType();
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
