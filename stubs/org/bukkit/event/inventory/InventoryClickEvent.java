// Paper API stand-in.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final Inventory clicked;
    private final InventoryView view;
    private final ItemStack current;
    private final ItemStack cursor;
    private final ClickType click;
    private boolean cancelled;

    /**
     * There is no slot or hotbar-button getter here, unlike Bukkit's event.
     */
    public InventoryClickEvent(HumanEntity whoClicked, Inventory clicked, InventoryView view, ItemStack current, ItemStack cursor, ClickType click) {
        this.whoClicked = whoClicked;
        this.clicked = clicked;
        this.view = view;
        this.current = current;
        this.cursor = cursor;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public Inventory getClickedInventory() { return clicked; }
    public InventoryView getView() { return view; }
    public ItemStack getCurrentItem() { return current; }
    public ItemStack getCursor() { return cursor; }
    public ClickType getClick() { return click; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
