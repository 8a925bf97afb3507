// Stand-in server (not Paper): a world of blocks by coordinates, 16x16 chunks and the entities in them.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.rosewood.rosestacker.api.RoseStackerAPI;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final Map<String, StandInBlock> blocks = new HashMap<>();
    private final Map<String, Chunk> chunks = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        // The same coordinates always return the same object here, so == compares blocks;
        // CraftBukkit makes a new Block on each call.
        return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new StandInBlock(this, x, y, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(x + "," + z, key -> new StandInChunk(x, z));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the location here; Bukkit's dropItemNaturally moves it by a
        // small random offset.
        return spawnItem(location, item, 0);
    }

    // spawns an item entity (a RoseStacker stack of stackSize when above 0) and fires ItemSpawnEvent
    public Item spawnItem(Location location, ItemStack item, int stackSize) {
        StandInItem entity = new StandInItem(this, location, item);
        entities.add(entity);
        if (stackSize > 0) {
            RoseStackerAPI.getInstance().stack(entity, stackSize);
        }
        ItemSpawnEvent event = new ItemSpawnEvent(entity);
        server.callEvent(event);
        if (event.isCancelled() && !entity.isDead()) {
            entity.remove();
        }
        return entity;
    }

    // the item entities lying in this world
    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        entities.stream().filter(Item.class::isInstance).forEach(entity -> items.add((Item) entity));
        return items;
    }

    void addEntity(StandInEntity entity) {
        entities.add(entity);
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    void tick() {
        new ArrayList<>(entities).forEach(StandInEntity::tick);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.getLogger().info("[" + name + "] sound " + sound + " at " + blockText(location));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.getLogger().info("[" + name + "] " + count + " particles " + particle + " at " + blockText(location));
    }

    static String blockText(Location location) {
        return location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    private class StandInChunk implements Chunk {

        private final int x;
        private final int z;

        StandInChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public boolean isLoaded() {
            // Every chunk counts as loaded here, unlike a real world, where chunks load and
            // unload.
            return true;
        }

        @Override
        public Entity[] getEntities() {
            return entities.stream().filter(entity -> entity.getLocation().getBlockX() >> 4 == x
                    && entity.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
        }
    }
}
