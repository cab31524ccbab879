// Paper API stand-in.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import stub.StandInMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        meta = type.isAir() ? null : new StandInMeta(type);
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public ItemMeta getItemMeta() { return meta == null ? null : meta.copy(); }

    /**
     * Null throws here, where Bukkit clears the meta.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = ((StandInMeta) itemMeta).copy();
        return true;
    }

    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(other.meta, meta); }

    @Override
    public boolean equals(Object other) { return other instanceof ItemStack && isSimilar((ItemStack) other) && ((ItemStack) other).amount == amount; }
}
