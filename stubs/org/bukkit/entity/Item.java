// Paper API stand-in.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item {
    ItemStack getItemStack();
}
