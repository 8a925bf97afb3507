/*
 * Tests startup and configuration handling. It checks the data files written on first start,
 * collectors read back after a restart (including one in a world that is no longer loaded), the
 * move from an older config version with a backup, and the fallbacks logged for an invalid
 * material, sound or particle name.
 */
package me.EvteTor.ultraChunkCollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

class StartAndConfigTest extends PluginTest {

    @Test
    void startWritesTheDataFilesAndRestartReadsTheCollectorsBack() throws IOException {
        start();
        assertTrue(dataFile("config.yml").isFile() && dataFile("lang.yml").isFile() && dataFile("hoppers.yml").isFile());
        // A plain first start logs no warnings or errors.
        assertTrue(server.getLog().stream().noneMatch(line -> line.startsWith("[SEVERE]") || line.startsWith("[WARNING]")));
        placeCollector(8, 8);
        StandInWorld nether = server.createWorld("world_nether");
        nether.getBlockAt(8, 63, 8).setType(Material.DIAMOND_BLOCK);
        steve.getInventory().setItem(0, plugin.getItemManager().getChunkCollectorItem(1));
        // This second collector goes into world_nether, which won't exist after the next restart.
        assertTrue(server.placeBlock(steve, nether.getBlockAt(8, 64, 8)));

        restart(); // without world_nether
        // the stand-in keeps no world on disk: the block is set again as the saved world would have it
        Block collector = world.getBlockAt(8, 64, 8);
        collector.setType(Material.HOPPER);
        drop(2, 2, Material.DIRT, 5);
        // Five dirt reaching the block's inventory show that the collector at 8,64,8 was restored
        // from hoppers.yml.
        assertEquals(5, count(collector, Material.DIRT));
        // Only the collector in world is counted; the one in world_nether is logged as skipped and
        // kept aside.
        assertTrue(server.getLog().contains("[INFO] [UltraChunkCollector] Loaded 1 Chunk Collector(s)."));
        restart(); // the collector in the world that wasn't loaded is still in hoppers.yml
        // Two restarts without world_nether still leave it named in hoppers.yml.
        assertTrue(Files.readString(dataFile("hoppers.yml").toPath()).contains("world_nether"));
    }

    @Test
    void olderConfigIsBackedUpAndRebuiltWithTheOwnersValues() throws IOException {
        // A version 3 config with the player limit under the old key maxHoppersPerPlayer and a
        // partial filterGUI section.
        String old = "config-version: 3\nmaxHoppersPerPlayer: 1\nfullHopperBehavior: VOID\nenabledWorlds:\n- world\n"
                + "filterGUI:\n  whitelistItem:\n    name: '&aOnly these'\n";
        dataFile("config.yml").getParentFile().mkdirs();
        Files.writeString(dataFile("config.yml").toPath(), old);
        start();

        // The old file is kept byte for byte as config-backup.yml.
        assertEquals(old, Files.readString(dataFile("config-backup.yml").toPath()));
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(4, updated.getInt("config-version"));
        // The old maxHoppersPerPlayer value moves to playerHopperLimit.fixedAmount and the old key
        // is removed, while filterGUI keeps the owner's name and gains the default size.
        assertEquals(1, updated.getInt("playerHopperLimit.fixedAmount"));
        assertEquals("VOID", updated.getString("fullHopperBehavior"));
        assertEquals(54, updated.getInt("filterGUI.size"));
        assertEquals("&aOnly these", updated.getString("filterGUI.whitelistItem.name"));
        assertNull(updated.get("maxHoppersPerPlayer"));
        // the moved limit is in force
        placeCollector(8, 8);
        // The moved limit of 1 refuses a second placement, even in another chunk.
        assertFalse(place(steve, 24, 8));
        assertEquals("[UCC] You have reached your limit of 1 Chunk Collector(s).", lastMessage(steve));
    }

    @Test
    void invalidMaterialSoundAndParticleAreReportedAndFallBack() throws IOException {
        // Each invalid value is logged at startup: the support block falls back to the diamond
        // block, and the sound and particle aren't played.
        settings.put("supportBlockMaterial", "NOT_A_BLOCK");
        settings.put("pickupSound.sound", "NO_SOUND");
        settings.put("pickupEffect.particle", "VILLAGER_HAPPY");
        start();

        assertTrue(server.getLog().stream().anyMatch(line -> line.startsWith("[SEVERE]")
                && line.contains("Invalid material 'NOT_A_BLOCK' for supportBlockMaterial in config.yml. Using default or DIAMOND_BLOCK.")));
        assertTrue(server.getLog().stream().anyMatch(line -> line.contains("Invalid sound 'NO_SOUND' for pickupSound.sound")));
        assertTrue(server.getLog().stream().anyMatch(line -> line.contains("Invalid particle 'VILLAGER_HAPPY' for pickupEffect.particle")));
        Block collector = placeCollector(8, 8); // on the default diamond block
        drop(2, 2, Material.DIRT, 5);
        assertEquals(5, count(collector, Material.DIRT));
        // No pickup sound or particle line appears, so the invalid sound and particle are dropped
        // instead of being replaced by defaults.
        assertTrue(server.getLog().stream().noneMatch(line -> line.contains("ENTITY_ITEM_PICKUP") || line.contains("HAPPY_VILLAGER")));
    }
}
