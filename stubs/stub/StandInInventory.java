// Stand-in for the Paper server: a player's, view's, anvil's or shulker box's inventory.
package stub;

import java.util.*;

import org.bukkit.block.ShulkerBox;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;

public class StandInInventory implements PlayerInventory, AnvilInventory, ShulkerBox {
    public final InventoryType type;
    public final String title;
    public final ItemStack[] slots;

    public StandInInventory(InventoryType type, String title) {
        this.type = type;
        this.title = title;
        slots = new ItemStack[type.getDefaultSize()];
    }

    static ItemStack copy(ItemStack item, int amount) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemStack copy = new ItemStack(item.getType(), amount);
        copy.setItemMeta(item.getItemMeta());
        return copy;
    }

    public StandInInventory copy() {
        StandInInventory copy = new StandInInventory(type, title);
        copy.setContents(slots);
        return copy;
    }

    public ItemStack getItem(int index) { return slots[index]; }
    public void setItem(int index, ItemStack item) { slots[index] = item == null ? null : copy(item, item.getAmount()); }
    public ItemStack[] getContents() { return slots.clone(); }

    /**
     * Items beyond the size are ignored here; Bukkit throws when the array is larger than the
     * inventory.
     */
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    public void clear() { Arrays.fill(slots, null); }
    public InventoryType getType() { return type; }

    /**
     * Only empty slots are filled here, with a cap of 64, or 1 for shulker boxes. Bukkit first
     * tops up similar stacks and caps by each item's own maximum stack size.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            int most = items[i].getType().name().endsWith("SHULKER_BOX") ? 1 : 64;
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] == null) {
                    slots[slot] = copy(items[i], Math.min(most, amount));
                    amount -= most;
                }
            }
            if (amount > 0) {
                left.put(i, copy(items[i], amount));
            }
        }
        return left;
    }

    public ItemStack getFirstItem() { return slots[0]; }
    public ItemStack getSecondItem() { return slots[1]; }
    public Inventory getInventory() { return this; }

    @Override
    public boolean equals(Object other) { return other instanceof StandInInventory && Arrays.equals(((StandInInventory) other).slots, slots); }
}
