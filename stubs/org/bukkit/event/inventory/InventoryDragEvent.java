// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryDragEvent).
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final Map<Integer, ItemStack> newItems;

    /**
     * Bukkit's constructor also takes both cursors and a right-click flag.
     */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }
}
