// Stand-in server (not Paper): an entity in a world; it ages one tick at a time.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public abstract class StandInEntity implements Entity {

    protected final StandInWorld world;
    private final UUID uniqueId;
    private final Location location;
    private int ticksLived;
    private boolean dead;

    protected StandInEntity(StandInWorld world, Location location, UUID uniqueId) {
        this.world = world;
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    void tick() {
        ticksLived++;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        // Checks only the dead flag; Paper also requires the entity to be in the world with its
        // chunk loaded.
        return !dead;
    }

    @Override
    public void remove() {
        dead = true;
        world.removeEntity(this);
    }
}
