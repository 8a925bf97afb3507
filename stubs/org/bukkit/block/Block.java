// Stand-in for the Paper API (org.bukkit.block.Block).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Material getType();

    void setType(Material type);

    World getWorld();

    Location getLocation();

    Block getRelative(int modX, int modY, int modZ);

    BlockState getState();
}
