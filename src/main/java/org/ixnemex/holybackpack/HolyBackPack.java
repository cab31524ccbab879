/*
 * Adds a server plugin that turns shulker boxes into four levels of portable backpack, each marked
 * by an integer level key in its persistent data container. Recipes and the give command create
 * the marked items. A right-click opens a copy of the stored contents in a 27-slot window, with
 * locked filler panes covering the columns that the level does not unlock. While that window is
 * open, the player carries an "openShulkerBox" metadata marker that points at the backpack stack.
 * The click, drop and close handlers use that marker to write changes back, and close removes it;
 * the other handlers block placing, dispensing and anvil use.
 */
package org.ixnemex.holybackpack;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as the plugin, as the listener for every handler below, and as the owner of
 * the namespaced keys and metadata it sets.
 */
public final class HolyBackPack extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        // Throws a NullPointerException if the command is not declared for this plugin, because
        // getCommand then returns null.
        getCommand("holybackpack").setExecutor(new BackPackCommand());

        // Registers this object as the listener, so each @EventHandler method in this class
        // receives events.
        getServer().getPluginManager().registerEvents(this, this);

        // Recipes left under the same keys are removed first, so registering them again does not
        // collide with an existing entry.
        removeRecipes();
        registerRecipes();

        // A marker still on a player would make onInteract refuse to open any backpack, so every
        // online player starts without one.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.removeMetadata("openShulkerBox", this);
        }

    }

    /**
     * Blocks renaming or combining backpacks in an anvil: if either input slot holds an item with
     * the level key, the result becomes air.
     */
    @EventHandler
    public void onAnvil(PrepareAnvilEvent event) {
        // The two slots are checked separately, so a backpack in either slot alone empties the
        // result.
        if (event.getInventory().getFirstItem() != null && event.getInventory().getFirstItem().getItemMeta() != null) {
            if (event.getInventory().getFirstItem().getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER)) {
                event.setResult(new ItemStack(Material.AIR));
            }
        }

        if (event.getInventory().getSecondItem() != null && event.getInventory().getSecondItem().getItemMeta() != null) {
            if (event.getInventory().getSecondItem().getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER)) {
                event.setResult(new ItemStack(Material.AIR));
            }
        }
    }

    @Override
    public void onDisable() {
        // Removes the recipes so that no entries stay registered while the plugin is disabled.
        removeRecipes();
    }

    /**
     * Each key is checked before removal, so the call is harmless on first start, when none of the
     * four recipes exist yet.
     */
    private void removeRecipes() {
        if (Bukkit.getRecipe(new NamespacedKey(this, "backpack_level_1")) != null) {
            Bukkit.removeRecipe(new NamespacedKey(this, "backpack_level_1"));
        }

        if (Bukkit.getRecipe(new NamespacedKey(this, "backpack_level_2")) != null) {
            Bukkit.removeRecipe(new NamespacedKey(this, "backpack_level_2"));
        }

        if (Bukkit.getRecipe(new NamespacedKey(this, "backpack_level_3")) != null) {
            Bukkit.removeRecipe(new NamespacedKey(this, "backpack_level_3"));
        }

        if (Bukkit.getRecipe(new NamespacedKey(this, "backpack_level_4")) != null) {
            Bukkit.removeRecipe(new NamespacedKey(this, "backpack_level_4"));
        }
    }

    /**
     * Builds a chain of recipes: eight netherite blocks around a shulker box make level 1, and
     * eight around level N make level N+1, up to level 4.
     */
    private void registerRecipes() {
        ShapedRecipe backpackLevel1Recipe = new ShapedRecipe(new NamespacedKey(this, "backpack_level_1"), backpackLevel1(1));
        backpackLevel1Recipe.shape("NNN",
                                   "NSN",
                                   "NNN");
        backpackLevel1Recipe.setIngredient('N', Material.NETHERITE_BLOCK);
        // Lists all seventeen shulker box materials, the plain one and one per dye colour, so any
        // colour works as the centre ingredient.
        RecipeChoice.MaterialChoice shulkerBoxes = new RecipeChoice.MaterialChoice(
                Material.SHULKER_BOX,
                Material.WHITE_SHULKER_BOX,
                Material.ORANGE_SHULKER_BOX,
                Material.MAGENTA_SHULKER_BOX,
                Material.LIGHT_BLUE_SHULKER_BOX,
                Material.YELLOW_SHULKER_BOX,
                Material.LIME_SHULKER_BOX,
                Material.PINK_SHULKER_BOX,
                Material.GRAY_SHULKER_BOX,
                Material.LIGHT_GRAY_SHULKER_BOX,
                Material.CYAN_SHULKER_BOX,
                Material.PURPLE_SHULKER_BOX,
                Material.BLUE_SHULKER_BOX,
                Material.BROWN_SHULKER_BOX,
                Material.GREEN_SHULKER_BOX,
                Material.RED_SHULKER_BOX,
                Material.BLACK_SHULKER_BOX
        );
        // Each material becomes a bare ItemStack inside an ExactChoice, so only a box with no name
        // or stored contents matches, not any box of that material.
        backpackLevel1Recipe.setIngredient('S', new RecipeChoice.ExactChoice(shulkerBoxes.getChoices().stream().map(ItemStack::new).toArray(ItemStack[]::new)));
        Bukkit.addRecipe(backpackLevel1Recipe);

        ShapedRecipe backpackLevel2Recipe = new ShapedRecipe(new NamespacedKey(this, "backpack_level_2"), backpackLevel2(1));
        backpackLevel2Recipe.shape("NNN",
                "NBN",
                "NNN");
        backpackLevel2Recipe.setIngredient('N', Material.NETHERITE_BLOCK);
        // The ExactChoice compares against a freshly built, empty level 1 backpack, so a backpack
        // that holds items differs in its block state and does not match.
        backpackLevel2Recipe.setIngredient('B', new RecipeChoice.ExactChoice(backpackLevel1(1)));
        Bukkit.addRecipe(backpackLevel2Recipe);

        ShapedRecipe backpackLevel3Recipe = new ShapedRecipe(new NamespacedKey(this, "backpack_level_3"), backpackLevel3(1));
        backpackLevel3Recipe.shape("NNN",
                "NBN",
                "NNN");
        backpackLevel3Recipe.setIngredient('N', Material.NETHERITE_BLOCK);
        backpackLevel3Recipe.setIngredient('B', new RecipeChoice.ExactChoice(backpackLevel2(1)));
        Bukkit.addRecipe(backpackLevel3Recipe);

        ShapedRecipe backpackLevel4Recipe = new ShapedRecipe(new NamespacedKey(this, "backpack_level_4"), backpackLevel4(1));
        backpackLevel4Recipe.shape("NNN",
                "NBN",
                "NNN");
        backpackLevel4Recipe.setIngredient('N', Material.NETHERITE_BLOCK);
        backpackLevel4Recipe.setIngredient('B', new RecipeChoice.ExactChoice(backpackLevel3(1)));
        Bukkit.addRecipe(backpackLevel4Recipe);

    }

    /**
     * Builds a level 1 backpack: a pink shulker box with a name, lore, the level key set to 1, and
     * an emptied inventory. The lore states 9 slots, the number that openShulkerBoxInventory
     * leaves unlocked for level 1.
     */
    public ItemStack backpackLevel1(int count) {
        ItemStack itemStack = new ItemStack(Material.PINK_SHULKER_BOX, count);
        BlockStateMeta itemMeta = (BlockStateMeta) itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&x&D&8&7&A&B&8Р&x&E&2&8&0&C&1ю&x&E&D&8&6&C&9к&x&F&7&8&C&D&2з&x&E&8&8&3&C&5а&x&D&8&7&A&B&8к &7(I уровень)"));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7 Особенности:"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&f&7&8&c&d&2- нельзя поставить на землю;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&f&7&8&c&d&2- возможность открыть через ПКМ;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&f&7&8&c&d&2- вместимость 9 слотов;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        itemMeta.setLore(lore);
        // This integer is the only marker the handlers test for, and openShulkerBoxInventory reads
        // it to decide how many columns to lock.
        itemMeta.getPersistentDataContainer().set(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER, 1);
        // Clears the block state inventory and stores it back, so every backpack made here starts
        // empty and equal to the others of its level.
        ShulkerBox shulkerBox = (ShulkerBox) itemMeta.getBlockState();
        shulkerBox.getInventory().clear();
        itemMeta.setBlockState(shulkerBox);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Same construction as level 1, on a light blue box with level 2; its lore states 15 slots.
     */
    public ItemStack backpackLevel2(int count) {
        ItemStack itemStack = new ItemStack(Material.LIGHT_BLUE_SHULKER_BOX, count);
        BlockStateMeta itemMeta = (BlockStateMeta) itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&x&3&5&B&0&C&BР&x&3&9&B&C&D&9ю&x&3&C&C&8&E&7к&x&4&0&D&4&F&5з&x&3&B&C&2&E&0а&x&3&5&B&0&C&Bк &7(II уровень)"));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7 Особенности:"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&4&0&D&4&F&5- нельзя поставить на землю;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&4&0&D&4&F&5- возможность открыть через ПКМ;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&4&0&D&4&F&5- вместимость 15 слотов;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        itemMeta.setLore(lore);
        itemMeta.getPersistentDataContainer().set(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER, 2);
        ShulkerBox shulkerBox = (ShulkerBox) itemMeta.getBlockState();
        shulkerBox.getInventory().clear();
        itemMeta.setBlockState(shulkerBox);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Same construction on a red box with level 3; its lore states 21 slots.
     */
    public ItemStack backpackLevel3(int count) {
        ItemStack itemStack = new ItemStack(Material.RED_SHULKER_BOX, count);
        BlockStateMeta itemMeta = (BlockStateMeta) itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&x&D&3&4&2&4&2Р&x&D&F&4&6&4&6ю&x&E&A&4&9&4&9к&x&F&6&4&D&4&Dз&x&E&5&4&8&4&8а&x&D&3&4&2&4&2к &7(III уровень)"));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7 Особенности:"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&F&6&4&D&4&D- нельзя поставить на землю;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&F&6&4&D&4&D- возможность открыть через ПКМ;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&F&6&4&D&4&D- вместимость 21 слот;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        itemMeta.setLore(lore);
        itemMeta.getPersistentDataContainer().set(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER, 3);
        ShulkerBox shulkerBox = (ShulkerBox) itemMeta.getBlockState();
        shulkerBox.getInventory().clear();
        itemMeta.setBlockState(shulkerBox);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Same construction on a magenta box with level 4; its lore states 27 slots, so no columns are
     * locked.
     */
    public ItemStack backpackLevel4(int count) {
        ItemStack itemStack = new ItemStack(Material.MAGENTA_SHULKER_BOX, count);
        BlockStateMeta itemMeta = (BlockStateMeta) itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&x&C&3&0&B&A&5Р&x&D&3&0&C&B&3ю&x&E&3&0&C&C&0к&x&F&3&0&D&C&Eз&x&D&B&0&C&B&Aа&x&C&3&0&B&A&5к &7(IV уровень)"));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7 Особенности:"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&F&3&0&D&C&E- нельзя поставить на землю;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&F&3&0&D&C&E- возможность открыть через ПКМ;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "  &x&F&3&0&D&C&E- вместимость 27 слотов;"));
        lore.add(ChatColor.translateAlternateColorCodes('&', ""));
        itemMeta.setLore(lore);
        itemMeta.getPersistentDataContainer().set(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER, 4);
        ShulkerBox shulkerBox = (ShulkerBox) itemMeta.getBlockState();
        shulkerBox.getInventory().clear();
        itemMeta.setBlockState(shulkerBox);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Handles the give command: args[1] is a player name, args[2] the level, args[3] the count. It
     * always returns true, so the usage text Bukkit keeps for the command is never shown.
     */
    private class BackPackCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Only the argument count and the digit form of the count are checked here. A count
            // outside the int range still makes Integer.parseInt throw below.
            if (args.length != 4 || !args[3].matches("\\d+")) {
                sender.sendMessage("Использование: /holybackpack give [ник] [1/2/3/4] [количество]");
                return true;
            }
            // Looks up an online player by name; a null result means no online player matched that
            // name.
            Player player = Bukkit.getPlayer(args[1]);
            if (player == null) {
                sender.sendMessage("Игрок не найден");
                return true;
            }
            // A level other than "1" to "4" gives nothing and sends no message. addItem drops any
            // overflow that does not fit into the player's inventory.
            if (args[2].equals("1")) {
                player.getInventory().addItem(backpackLevel1(Integer.parseInt(args[3])));
            } else if (args[2].equals("2")) {
                player.getInventory().addItem(backpackLevel2(Integer.parseInt(args[3])));
            } else if (args[2].equals("3")) {
                player.getInventory().addItem(backpackLevel3(Integer.parseInt(args[3])));
            } else if (args[2].equals("4")) {
                player.getInventory().addItem(backpackLevel4(Integer.parseInt(args[3])));
            }
            return true;
        }
    }

    /**
     * Opens a backpack for viewing. It exits silently if the stack has no level key or no shulker
     * block state. Otherwise it records the stack as the player's marker and shows a separate
     * 27-slot inventory filled from the stored contents.
     */
    private void openShulkerBoxInventory(Player player, ItemStack shulkerBox) {

        BlockStateMeta blockStateMeta = (BlockStateMeta) shulkerBox.getItemMeta();

        if (blockStateMeta == null) {
            return;
        }

        // The container is read from a second getItemMeta call, but it reflects the same item data
        // as blockStateMeta.
        PersistentDataContainer pdc = shulkerBox.getItemMeta().getPersistentDataContainer();
        if (!pdc.has(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER)) {
            return;
        }

        // Unboxing is safe here because the has check above guarantees an integer under this key.
        int level = pdc.get(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER);

        // The stored items live in the item's block state, which must be a ShulkerBox to have an
        // inventory.
        BlockState blockState = blockStateMeta.getBlockState();
        if (!(blockState instanceof ShulkerBox)) {
            return;
        }

        // The marker holds the very stack that was clicked. The close, click and drop handlers
        // read it to know which item to write back into.
        player.setMetadata("openShulkerBox", new FixedMetadataValue(this, shulkerBox));

        ShulkerBox shulkerBoxState = (ShulkerBox) blockState;
        Inventory shulkerInventory = shulkerBoxState.getInventory();

        // Falls back to a fixed title when the backpack's display name is empty.
        Inventory inv = Bukkit.createInventory(null, InventoryType.SHULKER_BOX, (shulkerBox.getItemMeta().getDisplayName().equals("")) ? "Рюкзак (Null уровень)" : shulkerBox.getItemMeta().getDisplayName());

        inv.setContents(shulkerInventory.getContents());

        // Builds a filler pane tagged with the "protection" key. onInventoryClick cancels clicks
        // on it, and the save paths strip it out by that key.
        ItemStack itemStack = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        final ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(" ");
        // The value must be "disable_click" for the click block, but only the presence of the key
        // is needed for stripping.
        itemMeta.getPersistentDataContainer().set(new NamespacedKey(this, "protection"), PersistentDataType.STRING, "disable_click");
        itemStack.setItemMeta(itemMeta);

        // Lower levels get more locked columns on both sides of each row
        int cnt = 4 - level;

        // Slot = row*9 + column, and pass i locks columns i and 8-i in all three rows. For level
        // 2, cnt is 2, which locks slots 0,1,7,8, 9,10,16,17, 18,19,25,26 and leaves 15 open. A
        // level of 4 or more makes cnt zero or negative, so the loop never runs.
        for (int i = 0; i < cnt ; i++) {
            inv.setItem(i, itemStack);
            inv.setItem(i+9, itemStack);
            inv.setItem(i+18, itemStack);
            inv.setItem(8 - i, itemStack);
            inv.setItem(8 - i + 9, itemStack);
            inv.setItem(8 - i + 18, itemStack);
        }

        // Plays the open sound because no real shulker block opens.
        player.playSound(player.getLocation(), Sound.BLOCK_SHULKER_BOX_OPEN, 1.0f, 1.0f);

        player.openInventory(inv);
    }

    /**
     * Saves the open backpack when any inventory closes while the marker exists. Removing the
     * marker at the end is what lets onInteract open a backpack again.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();

        if (!player.hasMetadata("openShulkerBox")) {
            return;
        }

        // The marker value is cast straight to ItemStack, since only this plugin's handlers set
        // it.
        ItemStack shulkerBox = (ItemStack) player.getMetadata("openShulkerBox").get(0).value();

        BlockStateMeta blockStateMeta = (BlockStateMeta) shulkerBox.getItemMeta();
        if (blockStateMeta != null) {
            BlockState blockState = blockStateMeta.getBlockState();
            if (blockState instanceof ShulkerBox) {
                ShulkerBox shulkerBoxState = (ShulkerBox) blockState;
                Inventory inventory = event.getInventory();

                // Panes are removed from the closing inventory itself before the copy, so no
                // filler pane is ever stored inside the backpack.
                for (int i = 0; i< 27; i++)  {
                    ItemStack itemStack = inventory.getItem(i);
                    if (itemStack != null && itemStack.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "protection"), PersistentDataType.STRING)) {
                        inventory.setItem(i, null);
                    }
                }

                // Writes the view's contents into the block state, then pushes the state and meta
                // back onto the stack held in the marker. Both setters are needed, because
                // getBlockState and getItemMeta hand out copies.
                shulkerBoxState.getInventory().setContents(inventory.getContents());
                blockStateMeta.setBlockState(shulkerBoxState);
                shulkerBox.setItemMeta(blockStateMeta);
            }
        }
        // The marker is removed even when the stack lacked a shulker block state, so a bad stack
        // cannot leave the player unable to open another backpack.
        player.removeMetadata("openShulkerBox", this);
        player.playSound(player.getLocation(), Sound.BLOCK_SHULKER_BOX_CLOSE, 1.0f, 1.0f);
    }

    /**
     * Right-clicking air or a block with a backpack opens it instead of placing or using it.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The air type check and the meta null check come before the container lookup, so an empty
        // hand never reaches it.
        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) && event.getItem() != null && !event.getItem().getType().isAir() && event.getItem().getItemMeta() != null) {
            if (event.getItem().getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER)) {
                // The event is cancelled before the marker check, so a backpack is never placed,
                // even while one is already open.
                event.setCancelled(true);
                // With a backpack already open, a second right-click does nothing rather than
                // replacing the marker.
                if (event.getPlayer().hasMetadata("openShulkerBox")) {
                    return;
                }
                openShulkerBoxInventory(event.getPlayer(), event.getItem());
            }
        }
    }

    /**
     * Cancels dropping the backpack that is currently open, then points the marker at the stack in
     * the player's main hand. The marker is set again one tick later, after the cancelled drop has
     * settled.
     */
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        ItemStack itemStack = event.getItemDrop().getItemStack();
        if (itemStack != null && itemStack.getItemMeta() != null) {
            if (itemStack.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER)) {
                // Backpacks dropped while none is open, or ones not similar to the open one, drop
                // normally.
                if (event.getPlayer().hasMetadata("openShulkerBox")) {
                    ItemStack shulkerBox = (ItemStack) event.getPlayer().getMetadata("openShulkerBox").get(0).value();
                    // isSimilar compares type and meta but not amount, so a stack of identical
                    // backpacks also counts as the open one.
                    if (shulkerBox.isSimilar(event.getItemDrop().getItemStack())) {
                        event.setCancelled(true);
                        // getItemInHand returns the main-hand stack; the marker is replaced with
                        // it both now and in the delayed task.
                        event.getPlayer().setMetadata("openShulkerBox", new FixedMetadataValue(this, event.getPlayer().getItemInHand()));
                        Bukkit.getScheduler().runTaskLater(this, () -> {
                            event.getPlayer().setMetadata("openShulkerBox", new FixedMetadataValue(this, event.getPlayer().getItemInHand()));
                        }, 1L);
                    }
                }
            }
        }
    }

    /**
     * Stops dispensers from ejecting or placing backpacks.
     */
    @EventHandler
    public void onDispense(BlockDispenseEvent event) {
        if (event.getItem() == null) {
            return;
        }
        // Only the level key is checked, so every backpack level is blocked the same way.
        if (event.getItem().getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER)) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs for every click. It saves the open backpack one tick later, blocks moving shulker boxes
     * in the player inventory while one is open, blocks keyboard clicks with a backpack on the
     * cursor, and blocks clicks on filler panes.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();
        Inventory topInventory = event.getView().getTopInventory();

        if (clickedInventory == null || topInventory == null) {
            return;
        }

        ItemStack currentItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();

        // Saving happens on each click, not only on close, so the stored stack keeps up with
        // changes while the window is open.
        if (player.hasMetadata("openShulkerBox")) {
            List<MetadataValue> metadata = player.getMetadata("openShulkerBox");
            if (metadata.isEmpty()) {
                return;
            }

            // The task runs one tick later so that the click's changes have already been applied
            // to topInventory when it is copied.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                ItemStack shulkerBox = (ItemStack) metadata.get(0).value();
                if (shulkerBox == null) {
                    return;
                }

                BlockStateMeta blockStateMeta = (BlockStateMeta) shulkerBox.getItemMeta();
                if (blockStateMeta != null) {
                    BlockState blockState = blockStateMeta.getBlockState();
                    if (blockState instanceof ShulkerBox) {
                        ShulkerBox shulkerBoxState = (ShulkerBox) blockState;
                        // Panes are stripped from a scratch copy instead of topInventory, so the
                        // locked slots stay visible in the open window.
                        Inventory inventory = Bukkit.createInventory(null, InventoryType.SHULKER_BOX);

                        inventory.setContents(topInventory.getContents());

                        // Same stripping rule as in onInventoryClose: any item carrying the
                        // protection key is cleared from the 27 slots.
                        for (int i = 0; i< 27; i++)  {
                            ItemStack itemStack = inventory.getItem(i);
                            if (itemStack != null && itemStack.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "protection"), PersistentDataType.STRING)) {
                                inventory.setItem(i, null);
                            }
                        }

                        // As on close, both setBlockState and setItemMeta are needed to move the
                        // new contents onto the marked stack.
                        shulkerBoxState.getInventory().setContents(inventory.getContents());
                        blockStateMeta.setBlockState(shulkerBoxState);
                        shulkerBox.setItemMeta(blockStateMeta);
                    }
                }
            }, 1L);
        }

        // The check applies only to clicks in the player's own inventory while a backpack is open.
        if (clickedInventory.getType() == InventoryType.PLAYER && player.hasMetadata("openShulkerBox")) {
            // Matching on the material name catches every colour of shulker box, backpack or not,
            // as the clicked item or on the cursor.
            if ((currentItem != null && currentItem.getType().toString().contains("SHULKER_BOX")) ||
                    (cursorItem != null && cursorItem.getType().toString().contains("SHULKER_BOX"))) {
                event.setCancelled(true);
            }
        }

        // Cancels keyboard clicks, such as number-key swaps, when a backpack is on the cursor.
        if (event.getClick().isKeyboardClick() && event.getCursor() != null && event.getCursor().getItemMeta() != null) {
            if (event.getCursor().getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "backpack-level"), PersistentDataType.INTEGER)) {
                event.setCancelled(true);
            }
        }

        // Clicks on the filler panes are cancelled, so the locked slots cannot be emptied or
        // swapped in the open view.
        if (event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() != null) {
            if (event.getCurrentItem().getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "protection"), PersistentDataType.STRING) && event.getCurrentItem().getItemMeta().getPersistentDataContainer().get(new NamespacedKey(this, "protection"), PersistentDataType.STRING).equalsIgnoreCase("disable_click")) {
                event.setCancelled(true);
            }
        }

    }

}
