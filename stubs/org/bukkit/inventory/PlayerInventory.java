// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
