// Paper API stand-in.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    ItemStack getFirstItem();
    ItemStack getSecondItem();
}
