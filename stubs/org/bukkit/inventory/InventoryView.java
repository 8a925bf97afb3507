// Stand-in for the Paper API (org.bukkit.inventory.InventoryView): an open window, its upper and lower inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();
}
