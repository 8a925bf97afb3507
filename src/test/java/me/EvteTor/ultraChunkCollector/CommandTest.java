/*
 * Tests the ucc command, also reachable as ultrachunkcollector, sent from the console and from a
 * player. give hands out collector items, list pages through the sender's collectors, and reload
 * reads config.yml and lang.yml again, while bad arguments and missing permissions are answered
 * with messages. The tests compare messages as whole lists, so any extra line fails them.
 */
package me.EvteTor.ultraChunkCollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInInventory;
import standin.StandInServer;

class CommandTest extends PluginTest {

    private StandInServer.Console console() {
        return server.getConsole();
    }

    @Test
    void giveHandsThePlayerCollectorItems() throws IOException {
        start();
        // Sent from the console, so the confirmation goes to the console's message list.
        server.dispatchCommand(console(), "ucc give Steve 3");
        ItemStack given = steve.getInventory().getItem(0);
        assertEquals(3, given.getAmount());
        assertTrue(plugin.getItemManager().isChunkCollectorItem(given));
        assertEquals(List.of("[UCC] Gave 3 Chunk Collector(s) to Steve."), console().getMessages());
    }

    @Test
    void giveDropsWhatDoesNotFitAtThePlayersFeet() throws IOException {
        start();
        // Filling slots 0 to 35 with full stone stacks leaves no room, so the 2 items land as one
        // item entity at the player.
        for (int slot = 0; slot < 36; slot++) {
            steve.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        // The long command name and a lower-case player name are accepted as well.
        server.dispatchCommand(console(), "ultrachunkcollector give steve 2");
        assertEquals(2, world.getItems().get(0).getItemStack().getAmount());
        assertTrue(plugin.getItemManager().isChunkCollectorItem(world.getItems().get(0).getItemStack()));
    }

    @Test
    void wrongPlayerAmountPermissionOrSubcommandIsRefused() throws IOException {
        start();
        // Alex never joined, 'two' isn't a number, Steve lacks the give and reload permissions,
        // and a bare ucc prints the usage.
        server.dispatchCommand(console(), "ucc give Alex");
        server.dispatchCommand(console(), "ucc give Steve two");
        server.dispatchCommand(steve, "ucc give Steve");
        server.dispatchCommand(steve, "ucc reload");
        server.dispatchCommand(steve, "ucc");
        assertEquals(List.of("[UCC] Player Alex is not online.", "[UCC] 'two' is not a valid amount."), console().getMessages());
        assertEquals(List.of("[UCC] You do not have permission to do that.", "[UCC] You do not have permission to do that.",
                "[UCC] Usage: /ucc give <player> [amount] | /ucc list [page] | /ucc reload"), steve.getMessages());
        // None of the refused gives put a collector item, counted by HOPPER material, into Steve's
        // inventory.
        assertEquals(0, ((StandInInventory) steve.getInventory()).count(Material.HOPPER));
    }

    @Test
    void listShowsTheSendersCollectorsPageByPage() throws IOException {
        settings.put("listCommand.itemsPerPage", 2);
        start();
        placeCollector(8, 8);
        placeCollector(24, 8);
        placeCollector(40, 8);
        // The activation messages are cleared so only the list output is compared.
        steve.getMessages().clear();
        server.dispatchCommand(steve, "ucc list 2");
        // With two per page, three collectors make two pages, and page 2 holds only the third one
        // at 40,8.
        assertEquals(List.of("[UCC] Your Chunk Collectors (page 2/2):", "- world: 40, 64, 8"), steve.getMessages());
    }

    @Test
    void listRefusesBadPagesTheConsoleAndPlayersWithoutCollectors() throws IOException {
        start();
        // This call comes before any placement; after one placement, page 2 and a non-number both
        // fall outside 1-1, and the console can't list.
        server.dispatchCommand(steve, "ucc list");
        placeCollector(8, 8);
        server.dispatchCommand(steve, "ucc list 2");
        server.dispatchCommand(steve, "ucc list x");
        server.dispatchCommand(console(), "ucc list");
        assertEquals(List.of("[UCC] You have no Chunk Collectors.", "[UCC] Chunk Collector activated at 8, 64, 8.",
                "[UCC] Page 2 does not exist (1-1).", "[UCC] Page x does not exist (1-1)."), steve.getMessages());
        assertEquals(List.of("[UCC] Only players can use this command."), console().getMessages());
    }

    @Test
    void reloadReadsConfigAndLangAgain() throws IOException {
        start();
        Path config = dataFile("config.yml").toPath();
        // Both files are edited on disk after start, so only the reload can make the changes take
        // effect: the placement then works without a diamond block and shows the new wording.
        Files.writeString(config, Files.readString(config).replace("requireSupportBlock: true", "requireSupportBlock: false"));
        Path lang = dataFile("lang.yml").toPath();
        Files.writeString(lang, Files.readString(lang).replace("Chunk Collector activated at", "Collector online at"));

        server.dispatchCommand(console(), "ucc reload");
        assertEquals(List.of("[UCC] Configuration and messages reloaded."), console().getMessages());
        steve.getInventory().setItem(0, plugin.getItemManager().getChunkCollectorItem(1));
        assertTrue(server.placeBlock(steve, world.getBlockAt(8, 64, 8)));
        assertEquals("[UCC] Collector online at 8, 64, 8.", lastMessage(steve));
    }
}
