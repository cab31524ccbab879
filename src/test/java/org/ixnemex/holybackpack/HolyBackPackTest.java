/*
 * Runs the plugin on the in-process test server and plays a player named Steve: it dispatches
 * commands, uses the item in hotbar slot 0, clicks raw view slots, closes views and drops items,
 * then checks inventories, events and sounds. Each test gets a newly enabled plugin from the
 * @BeforeEach method. Backpacks keep their contents in their shulker-box state, so inHand reads
 * that state to see what was saved. A save that follows a click only runs as a scheduled task, so
 * a check after a click needs server.tick() first.
 */
package org.ixnemex.holybackpack;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.StandInInventory;
import stub.StandInMeta;
import stub.StandInPlayer;
import stub.StandInServer;

class HolyBackPackTest {
    /**
     * Field initializers run in order, so the server exists and is the static running server
     * before Steve joins and before enable looks anything up through it.
     */
    StandInServer server = new StandInServer();
    StandInPlayer steve = server.join("Steve");
    ItemStack diamonds = new ItemStack(Material.DIAMOND, 5);
    HolyBackPack plugin;

    @BeforeEach
    void enable() throws ReflectiveOperationException {
        plugin = (HolyBackPack) server.enable();
    }

    InventoryClickEvent click(int rawSlot) {
        return server.click(steve, rawSlot, ClickType.LEFT);
    }

    /**
     * Trace: the backpack lands in player slot 0 (the hand) and the diamonds in slot 1. With the
     * 27-slot view open, raw 28 is player slot 1, so the first click lifts the diamonds onto the
     * cursor and the second puts them in view slot 13.
     */
    void openAndPutDiamondsIn(int level) {
        server.dispatch(steve, "holybackpack give Steve " + level + " 1");
        server.dispatch(steve, "give Steve DIAMOND 5");
        server.use(steve, Action.RIGHT_CLICK_AIR);
        click(28);
        click(13);
    }

    /**
     * getItemMeta returns a copy, so this is a snapshot of what was saved when it is called, not a
     * live view.
     */
    StandInInventory inHand() {
        return ((StandInMeta) steve.getItemInHand().getItemMeta()).state;
    }

    @Test
    void enablingAddsTheRecipesAndClearsAStaleMark() throws ReflectiveOperationException {
        // Leaves a mark on Steve as though a backpack were still open, then restarts the plugin to
        // check that enabling removes the mark.
        steve.setMetadata("openShulkerBox", new FixedMetadataValue(plugin, plugin.backpackLevel1(1)));
        server.disable();
        plugin = (HolyBackPack) server.enable();
        assertFalse(steve.hasMetadata("openShulkerBox"));
        assertEquals(4, server.recipes.size());
    }

    @Test
    void giveHandsOutEmptyBackpacksOfTheLevelAsked() {
        List<String> said = new ArrayList<>();
        // The first command has all four words and succeeds without a message. The second lacks
        // the amount and gets the usage line. The third names a player who is not online.
        server.dispatch(said::add, "holybackpack give Steve 4 2");
        server.dispatch(said::add, "holybackpack give Steve 1");
        server.dispatch(said::add, "holybackpack give Alex 1 1");
        assertEquals(List.of("Использование: /holybackpack give [ник] [1/2/3/4] [количество]", "Игрок не найден"), said);
        // An amount of 2 gives exactly two backpacks, one per slot (0 and 1), so slot 2 stays
        // empty.
        assertNull(steve.inventory.getItem(2));
        for (int slot = 0; slot < 2; slot++) {
            StandInMeta meta = (StandInMeta) steve.inventory.getItem(slot).getItemMeta();
            // Removing each § with the character after it strips colour codes before the text is
            // compared.
            assertEquals("Рюкзак (IV уровень)", meta.name.replaceAll("§.", ""));
            assertEquals("  - вместимость 27 слотов;", meta.lore.get(4).replaceAll("§.", ""));
            assertEquals(4, meta.get(new NamespacedKey(plugin, "backpack-level"), PersistentDataType.INTEGER));
            // Inventories compare by slots only, so this checks that every slot of the box is
            // empty.
            assertEquals(new StandInInventory(meta.state.type, null), meta.state);
        }
    }

    @Test
    void recipesTakeNetheriteAroundAnEmptyShulkerBoxOrTheFreshBackpackBelow() {
        // fresh[0] is a plain cyan shulker box and fresh[n] is a new level-n backpack. Each is the
        // recipe input for fresh[n + 1].
        ItemStack[] fresh = {new ItemStack(Material.CYAN_SHULKER_BOX), plugin.backpackLevel1(1), plugin.backpackLevel2(1), plugin.backpackLevel3(1), plugin.backpackLevel4(1)};
        ItemStack[] grid = new ItemStack[9];
        Arrays.fill(grid, new ItemStack(Material.NETHERITE_BLOCK));
        grid[4] = fresh[0];
        assertEquals(List.of(fresh[1]), server.craft(grid));
        // The meta is a copy, so the diamonds reach the box only when setItemMeta stores the meta
        // back.
        StandInMeta filled = (StandInMeta) fresh[0].getItemMeta();
        filled.state.addItem(diamonds);
        fresh[0].setItemMeta(filled);
        assertEquals(List.of(), server.craft(grid));
        for (int level = 1; level < 4; level++) {
            grid[4] = fresh[level];
            assertEquals(List.of(fresh[level + 1]), server.craft(grid));
        }
        server.disable();
        assertTrue(server.recipes.isEmpty());
    }

    @Test
    void rightClickOpensTheBackpackWithItsLevelsFreeSlots() {
        server.dispatch(steve, "holybackpack give Steve 1 1");
        // A left click is left alone. A right click, even one aimed at a block, is cancelled and
        // opens the view.
        assertFalse(server.use(steve, Action.LEFT_CLICK_AIR).isCancelled());
        assertTrue(server.use(steve, Action.RIGHT_CLICK_BLOCK).isCancelled());
        StandInInventory top = (StandInInventory) steve.view.getTopInventory();
        assertEquals("Рюкзак (I уровень)", top.title.replaceAll("§.", ""));
        for (int slot = 0; slot < 27; slot++) {
            // Level 1 leaves columns 3 to 5 of each row free. Example: slot 12 (12 % 9 = 3) must
            // be empty, while slot 11 (column 2) must hold an item.
            assertEquals(slot % 9 < 3 || slot % 9 > 5, top.slots[slot] != null);
        }
        assertEquals(Sound.BLOCK_SHULKER_BOX_OPEN, steve.heard);
        server.use(steve, Action.RIGHT_CLICK_AIR);
        // Using the backpack again while it is open does not swap in a new view.
        assertSame(top, steve.view.getTopInventory());
        StandInPlayer alex = server.join("Alex");
        server.dispatch(alex, "give Alex DIAMOND");
        assertFalse(server.use(alex, Action.RIGHT_CLICK_AIR).isCancelled());
    }

    @Test
    void closingSavesTheViewWithoutPanesAndReopensIt() {
        openAndPutDiamondsIn(3);
        server.close(steve);
        assertEquals(Sound.BLOCK_SHULKER_BOX_CLOSE, steve.heard);
        // Of the 27 saved slots, only the diamonds remain; the items that fill the locked slots
        // are not stored.
        assertEquals(1, Arrays.stream(inHand().slots).filter(item -> item != null).count());
        server.use(steve, Action.RIGHT_CLICK_AIR);
        assertEquals(diamonds, steve.view.getTopInventory().getItem(13));
    }

    @Test
    void everyClickSavesTheViewOneTickLater() {
        openAndPutDiamondsIn(4);
        assertNull(inHand().slots[13]);
        server.tick();
        assertEquals(diamonds, inHand().slots[13]);
    }

    @Test
    void panesShulkerBoxesAndNumberKeysWithABackpackAreLocked() {
        openAndPutDiamondsIn(2);
        // At level 2, raw 0 is a locked slot and raw 4 is free.
        assertTrue(click(0).isCancelled());
        assertFalse(click(4).isCancelled());
        server.dispatch(steve, "give Steve SHULKER_BOX");
        // The shulker box was given into player slot 1, which is raw 28. Raw 30 is an empty player
        // slot that is refused because the cursor holds a shulker box.
        assertTrue(click(28).isCancelled());
        steve.cursor = new ItemStack(Material.SHULKER_BOX);
        assertTrue(click(30).isCancelled());
        // A number-key click goes through with a shulker box on the cursor but is cancelled once a
        // backpack is there.
        assertFalse(server.click(steve, 4, ClickType.NUMBER_KEY).isCancelled());
        steve.cursor = plugin.backpackLevel2(1);
        assertTrue(server.click(steve, 4, ClickType.NUMBER_KEY).isCancelled());
    }

    @Test
    void droppingTheOpenBackpackIsCancelledAndTheMarkFollowsIt() {
        openAndPutDiamondsIn(2);
        // server.drop puts a cancelled drop back into slot 0, so the tick and the close still save
        // into the same backpack.
        assertTrue(server.drop(steve).isCancelled());
        server.tick();
        server.close(steve);
        assertEquals(diamonds, inHand().slots[13]);
        assertFalse(server.drop(steve).isCancelled());
    }

    @Test
    void anAnvilGivesNothingForABackpackInEitherSlot() {
        // server.anvil's result starts as the first item, so AIR means the plugin cleared it. With
        // no backpack present, the result is left as the diamonds.
        assertEquals(Material.AIR, server.anvil(plugin.backpackLevel1(1), diamonds).getType());
        assertEquals(Material.AIR, server.anvil(diamonds, plugin.backpackLevel1(1)).getType());
        assertEquals(diamonds, server.anvil(diamonds, diamonds));
    }

    @Test
    void aDispenserKeepsBackpacksAndDispensesOtherItems() {
        assertFalse(server.dispense(plugin.backpackLevel3(1)));
        assertTrue(server.dispense(diamonds));
    }
}
