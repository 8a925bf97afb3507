// Stand-in server (not Paper): the example. Starts the stand-in server in target/example-server, loads the plug-in
// through plugin.yml, and plays one short session through the real listeners.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws IOException {
        File root = new File("target/example-server");
        if (root.exists()) {
            try (var files = Files.walk(root.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        StandInServer server = StandInServer.start(root);
        server.loadPlugin();
        StandInPlayer steve = server.join("Steve");
        StandInWorld world = server.getWorld("world");

        // the console gives Steve a collector; he places it on its diamond block
        server.dispatchCommand(server.getConsole(), "ucc give Steve");
        world.getBlockAt(8, 63, 8).setType(Material.DIAMOND_BLOCK);
        Block collector = world.getBlockAt(8, 64, 8);
        server.placeBlock(steve, collector);

        // items appear elsewhere in the chunk; a second later the server has run 20 ticks
        world.dropItemNaturally(new Location(world, 2.5, 64, 13.5), new ItemStack(Material.COBBLESTONE, 40));
        world.dropItemNaturally(new Location(world, 14.5, 70, 1.5), new ItemStack(Material.DIAMOND, 3));
        server.tick(20);
        server.dispatchCommand(steve, "ucc list");

        Inventory contents = ((StandInBlock) collector).getInventory();
        System.out.println();
        System.out.println("Collector at 8, 64, 8 holds: " + Arrays.toString(contents.getContents()));
        System.out.println("Items left on the ground: " + world.getItems());
        System.out.println("Steve's messages:");
        steve.getMessages().forEach(message -> System.out.println("  " + message));
        System.out.println();
        server.stop();
    }
}
