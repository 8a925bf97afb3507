/*
 * Tests how dropped items reach collectors in a running server. Items that appear in a collector's
 * chunk are taken at once, the global filter and the full-hopper setting decide what stays on the
 * ground, and an item scanner later picks up items that weren't taken at once. Each test sets
 * options before start(), places collectors and then reads counts from the block's inventory and
 * from the ground.
 */
package me.EvteTor.ultraChunkCollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import dev.rosewood.rosestacker.api.RoseStackerAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class CollectionTest extends PluginTest {

    @Test
    void itemsAppearingInTheChunkGoIntoTheCollector() throws IOException {
        start();
        // Block 8,64,8 is in chunk 0,0, which spans x and z 0 to 15, so the drop at 2,13 is inside
        // it while x = 20 lies in chunk 1,0.
        Block collector = placeCollector(8, 8);
        Item item = drop(2, 13, Material.COBBLESTONE, 100);
        drop(20, 8, Material.DIRT, 3); // the next chunk

        assertTrue(item.isDead());
        // 100 cobblestone fill the first slot to 64 and put 36 in the next, so slot 0 shows 64
        // while the total is 100.
        assertEquals(64, contents(collector).getItem(0).getAmount());
        assertEquals(100, count(collector, Material.COBBLESTONE));
        assertEquals(3, onGround(Material.DIRT));
        // The pickup sound is checked through the log line the server writes at the collector's
        // position.
        assertTrue(server.getLog().contains("[INFO] [world] sound ENTITY_ITEM_PICKUP at 8,64,8"));
    }

    @Test
    void globalWhitelistTakesOnlyItsItems() throws IOException {
        settings.put("whitelistMode", true);
        settings.put("filterItems", List.of("DIAMOND"));
        start();
        Block collector = placeCollector(8, 8);
        drop(2, 2, Material.DIRT, 5);
        drop(2, 2, Material.DIAMOND, 2);
        assertEquals(5, onGround(Material.DIRT));
        assertEquals(2, count(collector, Material.DIAMOND));
    }

    @Test
    void severalCollectorsInAChunkShareTheItems() throws IOException {
        settings.put("maxActiveHoppersPerChunk", 2);
        start();
        Block first = placeCollector(4, 4);
        Block second = placeCollector(10, 10);
        drop(8, 8, Material.COBBLESTONE, 400);
        // 400 items split 320 and 80: the first collector placed takes items until its five slots
        // of 64 are full, and the second gets the rest.
        assertEquals(320, count(first, Material.COBBLESTONE));
        assertEquals(80, count(second, Material.COBBLESTONE));
        assertEquals(0, onGround(Material.COBBLESTONE));
    }

    @Test
    void aFullCollectorLeavesTheRestAndTellsItsOwnerOnceWithinTheCooldown() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        // 330 into five slots of 64 leaves 10 on the ground; emptying slot 0 frees 64, so 6 of the
        // next 70 stay on the ground, for a total of 16.
        drop(2, 2, Material.COBBLESTONE, 330);
        assertEquals(10, onGround(Material.COBBLESTONE));
        contents(collector).setItem(0, null);
        drop(2, 2, Material.COBBLESTONE, 70);
        assertEquals(16, onGround(Material.COBBLESTONE));
        // A single message is expected although the collector fills twice, because the second fill
        // comes within the cooldown.
        assertEquals(List.of("[UCC] Your Chunk Collector at 8,64,8 is full (became full during collection)."),
                steve.getMessages().stream().filter(message -> message.contains("is full")).toList());
    }

    @Test
    void voidDeletesWhatDoesNotFit() throws IOException {
        settings.put("fullHopperBehavior", "VOID");
        start();
        Block collector = placeCollector(8, 8);
        drop(2, 2, Material.COBBLESTONE, 330);
        // With VOID the 10 that don't fit are deleted instead of dropped.
        assertEquals(320, count(collector, Material.COBBLESTONE));
        assertTrue(world.getItems().isEmpty());
    }

    @Test
    void aRoseStackerStackIsCollectedAtItsFullSize() throws IOException {
        withRoseStacker = true;
        start();
        Block collector = placeCollector(8, 8);
        // One stack entity of 200 dirt is taken whole, since 200 fits within the 320 the slots
        // hold.
        Item stack = world.spawnItem(new Location(world, 2.5, 64, 2.5), new ItemStack(Material.DIRT), 200);
        assertTrue(stack.isDead());
        assertEquals(200, count(collector, Material.DIRT));

        // what doesn't fit stays in the stack, and the scanner keeps its meta
        ItemStack named = new ItemStack(Material.STONE);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("Marked"));
        named.setItemMeta(meta);
        Item rest = world.spawnItem(new Location(world, 2.5, 64, 2.5), named, 200);
        // The 200 dirt take four slots (64, 64, 64, 8), so only the fifth slot's 64 stone fit and
        // 136 stay in the stack.
        assertEquals(136, RoseStackerAPI.getInstance().getStackedItem(rest).getStackSize());
        contents(collector).setItem(4, null);
        // Forty ticks later the scanner moves another 64 into the freed slot, leaving 72, and
        // isSimilar checks that the display name survived.
        server.tick(40);
        assertTrue(named.isSimilar(contents(collector).getItem(4)));
        assertEquals(72, RoseStackerAPI.getInstance().getStackedItem(rest).getStackSize());
    }

    @Test
    void smallMobDropsWaitForTheScannerUntilOldEnough() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        Item flesh = drop(2, 2, Material.ROTTEN_FLESH, 2);
        // The small drop isn't taken when it spawns; the scanner takes it once it is 40 ticks old,
        // so it is still there after 39 ticks and gone after 40.
        server.tick(39);
        assertFalse(flesh.isDead());
        server.tick(1);
        assertTrue(flesh.isDead());
        assertEquals(2, count(collector, Material.ROTTEN_FLESH));
    }

    @Test
    void theScannerSweepsOldItemsAtMostMaxPerChunkPerScan() throws IOException {
        settings.put("itemScanner.maxItemsPerChunkPerScan", 2);
        start();
        // These are dropped before any collector exists, so only the scanner can collect them.
        for (int i = 0; i < 3; i++) {
            drop(2 + i, 2, Material.DIRT, 1);
        }
        Block collector = placeCollector(8, 8);
        server.tick(40);
        // With a cap of 2 per chunk per scan, the first scan takes two and the third waits for the
        // scan ten ticks later.
        assertEquals(2, count(collector, Material.DIRT));
        assertEquals(1, onGround(Material.DIRT));
        server.tick(10);
        assertEquals(3, count(collector, Material.DIRT));
    }

    @Test
    void dropsOfMobsDyingInLavaGoStraightIntoTheCollector() throws IOException {
        start();
        Block collector = placeCollector(8, 8);
        world.getBlockAt(3, 64, 3).setType(Material.LAVA);
        // The drops of a mob that dies in lava, even the small rotten flesh, go into the collector
        // at once and leave no item entities.
        server.killMob(new Location(world, 3.5, 64, 3.5), new ItemStack(Material.ROTTEN_FLESH), new ItemStack(Material.BONE, 2));
        assertEquals(1, count(collector, Material.ROTTEN_FLESH));
        assertEquals(2, count(collector, Material.BONE));
        assertTrue(world.getItems().isEmpty());

        // out of lava, a small drop is left for the scanner
        server.killMob(new Location(world, 5.5, 64, 5.5), new ItemStack(Material.ROTTEN_FLESH));
        // The same single flesh away from lava stays on the ground until the scanner's age
        // threshold.
        assertEquals(1, onGround(Material.ROTTEN_FLESH));
    }
}
