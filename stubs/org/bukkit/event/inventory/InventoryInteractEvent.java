// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryInteractEvent).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    /**
     * A plain flag here; Bukkit derives cancellation from an allow/deny result instead.
     */
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view) {
        super(view);
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
