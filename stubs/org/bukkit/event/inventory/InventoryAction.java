// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryAction): the actions the plug-in and the runs use.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, PLACE_ALL, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, HOTBAR_MOVE_AND_READD, COLLECT_TO_CURSOR
}
