/*
 * Tests the chunk collector end to end through the harness that PluginTest supplies: a collector
 * placed with placeCollector takes dropped items, pushes them into a chest on a cooldown, and its
 * owner edits an item filter in a 54-slot GUI. Each test calls start() first, then drives the
 * server with ticks, clicks, drags and block clicks. It checks the results in the world, in
 * inventories and in chat messages. The filter test also calls restart() to check that a saved
 * blacklist is read back.
 */
package me.EvteTor.ultraChunkCollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInInventory;
import standin.StandInPlayer;

class TransferAndFilterTest extends PluginTest {

    @Test
    void theCollectorPushesItsAmountOncePerCooldown() throws IOException, InterruptedException {
        start();
        Block collector = placeCollector(8, 8);
        drop(2, 2, Material.DIRT, 20);
        Block chest = world.getBlockAt(8, 63, 9);
        chest.setType(Material.CHEST);

        // Of the 20 dirt collected, the first push moves 8 into the chest.
        server.hopperPush(collector, chest);
        server.tick(1);
        assertEquals(8, count(chest, Material.DIRT));
        server.hopperPush(collector, chest); // within the 8 ticks
        server.tick(1);
        assertEquals(8, count(chest, Material.DIRT));
        // 450 ms is longer than the 8-tick cooldown, which lasts 400 ms at 20 ticks a second, so
        // the third push is let through.
        Thread.sleep(450);
        server.hopperPush(collector, chest);
        server.tick(1);
        assertEquals(16, count(chest, Material.DIRT));
        // 20 dropped minus 16 pushed leaves 4 in the collector.
        assertEquals(4, count(collector, Material.DIRT));
    }

    @Test
    void theOwnerFiltersHisCollectorInTheGUI() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        steve.setSneaking(true);
        // Sneaking while right-clicking is what opens the filter GUI instead of the hopper.
        server.rightClick(steve, collector);
        Inventory gui = steve.getOpenInventory().getTopInventory();
        assertEquals(54, gui.getSize());

        // one of each item stays; the extra count and the duplicate come back
        steve.setItemOnCursor(new ItemStack(Material.DIRT, 5));
        server.click(steve, 0, InventoryAction.PLACE_ALL);
        steve.setItemOnCursor(new ItemStack(Material.DIRT, 3));
        server.click(steve, 1, InventoryAction.PLACE_ALL);
        server.tick(1);
        assertEquals(1, gui.getItem(0).getAmount());
        assertNull(gui.getItem(1));
        // 4 come back from the 5 placed in slot 0, and all 3 come back from the duplicate in slot
        // 1, so Steve holds 7.
        assertEquals(7, ((StandInInventory) steve.getInventory()).count(Material.DIRT));
        // Raw slot 54 is the first slot of the player's inventory, right after the 54 GUI slots;
        // shifting dirt that is already in the filter changes neither count.
        server.click(steve, 54, InventoryAction.MOVE_TO_OTHER_INVENTORY); // a shift-click from his own inventory
        server.tick(1);
        assertEquals(1, gui.getItem(0).getAmount());
        assertEquals(7, ((StandInInventory) steve.getInventory()).count(Material.DIRT));

        server.click(steve, 49, InventoryAction.PICKUP_ALL); // whitelist -> blacklist
        assertEquals(Material.BLACK_WOOL, gui.getItem(49).getType());
        server.closeInventory(steve);
        assertEquals("[UCC] Filter saved.", lastMessage(steve));
        // In blacklist mode the dirt is refused and stays on the ground, while the cobblestone is
        // taken.
        drop(2, 2, Material.DIRT, 4);
        drop(2, 2, Material.COBBLESTONE, 4);
        assertEquals(4, onGround(Material.DIRT));
        assertEquals(4, count(collector, Material.COBBLESTONE));

        // the filter is read back after a restart
        restart();
        world.getBlockAt(8, 64, 8).setType(Material.HOPPER); // the stand-in keeps no world on disk
        // The dirt still stays on the ground, which shows the blacklist was loaded back.
        drop(2, 2, Material.DIRT, 4);
        assertEquals(4, onGround(Material.DIRT));
    }

    @Test
    void guiItemsStayAndOthersCannotOpenTheFilter() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        StandInPlayer alex = server.join("Alex");
        alex.setSneaking(true);
        // Alex is not the owner, so his sneak-click opens nothing and only gets the refusal
        // message.
        server.rightClick(alex, collector);
        assertNull(alex.getOpenInventory());
        assertEquals("[UCC] Only the owner of this Chunk Collector can change its filter.", lastMessage(alex));

        steve.setSneaking(true);
        server.rightClick(steve, collector);
        Inventory gui = steve.getOpenInventory().getTopInventory();
        // Slots 45 to 53 are the bottom row of the 54-slot GUI; none of these clicks or drags may
        // change the panes there, and the click on 49 only toggles the button.
        server.click(steve, 45, InventoryAction.PICKUP_ALL);
        server.click(steve, 49, InventoryAction.MOVE_TO_OTHER_INVENTORY);
        steve.setItemOnCursor(new ItemStack(Material.DIRT, 2));
        server.drag(steve, 46, 47);
        server.click(steve, 53, InventoryAction.PLACE_ALL);
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui.getItem(45).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui.getItem(46).getType());
        assertEquals(Material.BLACK_WOOL, gui.getItem(49).getType()); // a click on the button only switches it
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui.getItem(53).getType());
        // Neither a pane nor the button's wool may end up in Steve's inventory.
        assertEquals(0, ((StandInInventory) steve.getInventory()).count(Material.GRAY_STAINED_GLASS_PANE)
                + ((StandInInventory) steve.getInventory()).count(Material.WHITE_WOOL));

        // an empty filter takes everything; without sneaking the hopper itself opens
        server.closeInventory(steve);
        drop(2, 2, Material.DIRT, 4);
        assertEquals(4, count(collector, Material.DIRT));
        steve.setSneaking(false);
        server.rightClick(steve, collector);
        // Without sneaking, the right-click opens the hopper's own inventory, checked by identity.
        assertSame(contents(collector), steve.getOpenInventory().getTopInventory());
    }
}
