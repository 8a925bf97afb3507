// Stand-in for the Paper API (org.bukkit.block.Hopper): a hopper's block state, holder of its inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Hopper extends BlockState, InventoryHolder {
}
