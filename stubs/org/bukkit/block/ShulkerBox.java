// Paper API stand-in.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface ShulkerBox extends BlockState {
    Inventory getInventory();
}
