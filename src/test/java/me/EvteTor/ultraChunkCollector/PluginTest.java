/*
 * Shared base for the plug-in tests. start writes any chosen settings into a copy of the bundled
 * config.yml, brings up the server and joins Steve, and restart starts the server again on the
 * same folder, so the plug-in reads back what it saved. Helpers place collector items, drop items
 * and read inventories, the ground and player messages. After each test the server is stopped and
 * its log is checked for listener or task failures.
 */
package me.EvteTor.ultraChunkCollector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;
import standin.StandInInventory;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

// starts the stand-in server in a temporary folder and loads the plug-in through plugin.yml
abstract class PluginTest {

    /**
     * JUnit gives each test a fresh folder, and restart reuses it, so data files survive within a
     * test.
     */
    @TempDir
    File root;
    StandInServer server;
    StandInWorld world;
    UltraChunkCollector plugin;
    StandInPlayer steve;
    // config.yml values set before the start
    final Map<String, Object> settings = new LinkedHashMap<>();
    /**
     * Must be set before start so RoseStacker is loaded before this plug-in.
     */
    boolean withRoseStacker;

    void start() throws IOException {
        // With no settings, no config.yml is written, and the plug-in writes its own default.
        if (!settings.isEmpty()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
            // Keys are YAML paths, so a dotted key such as itemScanner.maxItemsPerChunkPerScan
            // sets a nested value.
            settings.forEach(config::set);
            config.save(dataFile("config.yml"));
        }
        restart();
        steve = server.join("Steve");
    }

    void restart() {
        if (server != null) {
            server.stop();
        }
        // The same root is reused, so config.yml and hoppers.yml from the previous run are read
        // again.
        server = StandInServer.start(root);
        world = server.getWorld("world");
        if (withRoseStacker) {
            server.loadRoseStacker();
        }
        plugin = (UltraChunkCollector) server.loadPlugin();
    }

    @AfterEach
    void stop() {
        server.stop();
        // The server only logs failures inside event handlers and scheduled tasks, so this check
        // turns them into test failures.
        assertTrue(server.getLog().stream().noneMatch(line -> line.contains("Could not pass event") || line.contains("generated an exception")),
                "a listener or task failed");
    }

    File dataFile(String name) {
        return new File(root, "plugins/UltraChunkCollector/" + name);
    }

    // the player places a collector item on a diamond block at x, 64, z
    boolean place(StandInPlayer player, int x, int z) {
        // The diamond block at y 63 is the default support block; slot 0 is replaced with a single
        // collector item.
        world.getBlockAt(x, 63, z).setType(Material.DIAMOND_BLOCK);
        player.getInventory().setItem(0, plugin.getItemManager().getChunkCollectorItem(1));
        return server.placeBlock(player, world.getBlockAt(x, 64, z));
    }

    Block placeCollector(int x, int z) {
        assertTrue(place(steve, x, z));
        return world.getBlockAt(x, 64, z);
    }

    Inventory contents(Block block) {
        return ((StandInBlock) block).getInventory();
    }

    int count(Block block, Material type) {
        return ((StandInInventory) contents(block)).count(type);
    }

    Item drop(int x, int z, Material type, int amount) {
        return world.dropItemNaturally(new Location(world, x + 0.5, 64, z + 0.5), new ItemStack(type, amount));
    }

    int onGround(Material type) {
        return world.getItems().stream().filter(item -> item.getItemStack().getType() == type)
                .mapToInt(item -> item.getItemStack().getAmount()).sum();
    }

    String lastMessage(StandInPlayer player) {
        // Throws an index error when the player has no messages.
        return player.getMessages().get(player.getMessages().size() - 1);
    }
}
