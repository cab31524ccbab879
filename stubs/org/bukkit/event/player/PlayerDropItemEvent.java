// Paper API stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.*;
import org.bukkit.event.*;

/**
 * Bukkit's version extends PlayerEvent rather than Event directly.
 */
public class PlayerDropItemEvent extends Event implements Cancellable {
    private final Player player;
    private final Item drop;
    private boolean cancelled;

    public PlayerDropItemEvent(Player player, Item drop) {
        this.player = player;
        this.drop = drop;
    }

    public Player getPlayer() { return player; }
    public Item getItemDrop() { return drop; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
