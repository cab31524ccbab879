// Paper API stand-in.
package org.bukkit.event.block;

import org.bukkit.event.*;
import org.bukkit.inventory.ItemStack;

public class BlockDispenseEvent extends Event implements Cancellable {
    private final ItemStack item;
    private boolean cancelled;

    /**
     * Only the item is kept; Bukkit's event also carries the block and the velocity.
     */
    public BlockDispenseEvent(ItemStack item) { this.item = item; }
    public ItemStack getItem() { return item; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
