/*
 * Tests placing and breaking Chunk Collector items. Whether a placement stays depends on the
 * support block, permissions, the enabled worlds and the chunk and player limits, while breaking
 * depends on permission, an empty inventory and the game mode. Placements go through place or
 * placeCollector, which put a diamond block under x, 64, z, and the results are read from
 * messages, block types, inventories and hoppers.yml.
 */
package me.EvteTor.ultraChunkCollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CollectorBlockTest extends PluginTest {

    @Test
    void placingOnTheSupportBlockActivatesTheCollector() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        assertEquals(Material.HOPPER, collector.getType());
        // The single collector item in slot 0 is used up by the placement.
        assertNull(steve.getInventory().getItem(0));
        assertEquals("[UCC] Chunk Collector activated at 8, 64, 8.", lastMessage(steve));
        // The owner's UUID in hoppers.yml shows the collector was saved right after it was placed.
        assertTrue(Files.readString(dataFile("hoppers.yml").toPath()).contains(steve.getUniqueId().toString()));
    }

    @Test
    void placingWithoutTheSupportBlockOrPermissionIsUndone() throws IOException {
        start();
        steve.getInventory().setItem(0, plugin.getItemManager().getChunkCollectorItem(1));
        // Nothing is set under 8, 64, 8, so the placement is undone and the item stays in slot 0.
        assertFalse(server.placeBlock(steve, world.getBlockAt(8, 64, 8)));
        assertEquals(Material.AIR, world.getBlockAt(8, 64, 8).getType());
        assertEquals(1, steve.getInventory().getItem(0).getAmount());
        assertEquals("[UCC] A Chunk Collector must be placed on a diamond block.", lastMessage(steve));

        StandInPlayer alex = server.join("Alex");
        // place supplies the diamond block, so only the denied permission can refuse Alex.
        alex.setPermission("ultrachunkcollector.place", false);
        assertFalse(place(alex, 24, 8));
        assertEquals(Material.AIR, world.getBlockAt(24, 64, 8).getType());
        assertEquals("[UCC] You do not have permission to do that.", lastMessage(alex));
    }

    @Test
    void outsideTheEnabledWorldsTheItemIsAPlainHopper() throws IOException {
        settings.put("enabledWorlds", List.of("world_nether"));
        start();
        assertTrue(place(steve, 8, 8));
        // The world is missing from enabledWorlds, so there is no activation message and nothing
        // is collected.
        assertTrue(steve.getMessages().isEmpty());
        drop(2, 2, Material.DIRT, 5);
        assertEquals(5, onGround(Material.DIRT));
    }

    @Test
    void chunkAndFixedPlayerLimits() throws IOException {
        settings.put("playerHopperLimit.fixedAmount", 2);
        start();
        placeCollector(8, 8);
        // 9,9 is in the same chunk as 8,8, and the message shows a chunk limit of 1.
        assertFalse(place(steve, 9, 9));
        assertEquals("[UCC] This chunk already has 1 Chunk Collector(s).", lastMessage(steve));
        assertEquals(Material.AIR, world.getBlockAt(9, 64, 9).getType());
        // 24,8 is in chunk 1,0, so it counts only toward the player limit of 2, which the third
        // collector at 40,8 would exceed.
        placeCollector(24, 8);
        assertFalse(place(steve, 40, 8));
        assertEquals("[UCC] You have reached your limit of 2 Chunk Collector(s).", lastMessage(steve));
    }

    @Test
    void permissionLimitIsTheHighestLimitPermissionElseTheDefault() throws IOException {
        settings.put("playerHopperLimit.mode", "PERMISSION");
        start();
        StandInPlayer alex = server.join("Alex");
        // Alex holds no limit node, so the default of 1 shown in the message applies.
        assertTrue(place(alex, 8, 8));
        assertFalse(place(alex, 24, 8));
        assertEquals("[UCC] You have reached your limit of 1 Chunk Collector(s).", lastMessage(alex));

        // With nodes 2 and 3 the higher one counts: three placements succeed and the fourth is
        // refused.
        steve.setPermission("ultrachunkcollector.limit.2", true);
        steve.setPermission("ultrachunkcollector.limit.3", true);
        placeCollector(40, 8);
        placeCollector(56, 8);
        placeCollector(72, 8);
        assertFalse(place(steve, 88, 8));
        assertEquals("[UCC] You have reached your limit of 3 Chunk Collector(s).", lastMessage(steve));
    }

    @Test
    void breakingAnEmptyCollectorDropsItsItem() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        // Breaking an empty collector drops the collector item, not a plain hopper, and removes
        // the owner's UUID from hoppers.yml.
        assertTrue(server.breakBlock(steve, collector));
        assertEquals("[UCC] Chunk Collector deactivated at 8, 64, 8.", lastMessage(steve));
        List<Item> items = world.getItems();
        assertEquals(1, items.size());
        assertTrue(plugin.getItemManager().isChunkCollectorItem(items.get(0).getItemStack()));
        assertFalse(Files.readString(dataFile("hoppers.yml").toPath()).contains(steve.getUniqueId().toString()));
    }

    @Test
    void breakingIsRefusedWithoutPermissionOrWhenNotEmpty() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        StandInPlayer alex = server.join("Alex");
        alex.setPermission("ultrachunkcollector.break", false);
        assertFalse(server.breakBlock(alex, collector));
        assertEquals("[UCC] You do not have permission to do that.", lastMessage(alex));

        // The single dirt drops in the collector's chunk and is collected, so the collector is no
        // longer empty and breaking is refused.
        drop(2, 2, Material.DIRT, 1);
        assertFalse(server.breakBlock(steve, collector));
        assertTrue(steve.getMessages().contains("[UCC] This Chunk Collector is not empty."));
        assertEquals(Material.HOPPER, collector.getType());
    }

    @Test
    void creativeBreakingDropsNothing() throws IOException {
        start();
        steve.setGameMode(GameMode.CREATIVE);
        // In creative mode the placed item isn't used up, and breaking drops nothing.
        Block collector = placeCollector(8, 8);
        assertTrue(server.breakBlock(steve, collector));
        assertTrue(world.getItems().isEmpty());
        assertEquals(1, steve.getInventory().getItem(0).getAmount());
    }

    @Test
    void givenDirectlyOnBreakWithoutASurplusVanillaHopper() throws IOException {
        settings.put("giveHopperDirectlyOnBreak", true);
        start();
        Block collector = placeCollector(8, 8);
        steve.getInventory().setItem(5, new ItemStack(Material.HOPPER, 2));
        // With giveHopperDirectlyOnBreak the collector item goes into slot 0 instead of onto the
        // ground.
        assertTrue(server.breakBlock(steve, collector));
        // another plug-in hands him the block's vanilla hopper as well
        steve.getInventory().addItem(new ItemStack(Material.HOPPER));
        // After one tick the extra vanilla hopper added on break is gone, so the two hoppers in
        // slot 5 stay at 2.
        server.tick(1);

        ItemStack collectorItem = steve.getInventory().getItem(0);
        assertTrue(plugin.getItemManager().isChunkCollectorItem(collectorItem));
        assertEquals(2, steve.getInventory().getItem(5).getAmount());
        assertTrue(world.getItems().isEmpty());
    }
}
