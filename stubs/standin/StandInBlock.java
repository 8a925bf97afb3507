// Stand-in server (not Paper): a block of a world; a hopper or chest keeps a live inventory that its state returns.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.inventory.Inventory;

public class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private StandInInventory inventory;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        this.type = type;
        if (type == Material.HOPPER) {
            inventory = new StandInInventory(5, new State(this));
        } else {
            inventory = type == Material.CHEST ? new StandInInventory(27, null) : null;
        }
    }

    // the container's inventory, or null for a block that has none
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public BlockState getState() {
        // A hopper returns the same state object, held by its inventory, on every call, and a
        // chest returns a plain state that is not a container; Paper builds a new snapshot each
        // call and gives a chest a Chest state.
        return type == Material.HOPPER ? (State) inventory.getHolder() : new PlainState(this);
    }

    @Override
    public String toString() {
        return type + "@" + world.getName() + "(" + x + "," + y + "," + z + ")";
    }

    private static class PlainState implements BlockState {

        protected final StandInBlock block;

        PlainState(StandInBlock block) {
            this.block = block;
        }

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }

        @Override
        public Chunk getChunk() {
            return block.getChunk();
        }
    }

    private static class State extends PlainState implements Hopper {

        State(StandInBlock block) {
            super(block);
        }

        @Override
        public Inventory getInventory() {
            return block.inventory;
        }
    }
}
