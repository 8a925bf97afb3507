// Stand-in for the Paper API (org.bukkit.block.BlockState).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;

public interface BlockState {

    Block getBlock();

    Location getLocation();

    Chunk getChunk();
}
