// Paper API stand-in.
package org.bukkit.event.inventory;

public enum InventoryType {
    SHULKER_BOX, PLAYER, ANVIL;

    public int getDefaultSize() {
        // PLAYER gives 36 here; Bukkit's PLAYER size also counts the armor and off-hand slots.
        return this == PLAYER ? 36 : this == ANVIL ? 3 : 27;
    }
}
