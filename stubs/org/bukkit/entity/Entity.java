// Stand-in for the Paper API (org.bukkit.entity.Entity).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    int getTicksLived();

    boolean isDead();

    boolean isValid();

    void remove();
}
