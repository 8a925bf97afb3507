/*
 * Opens the filter GUI when the owner of a registered chunk hopper sneaks and right-clicks it. The
 * click is cancelled for every player, so the hopper's own inventory does not open, and anyone who
 * is not the owner gets a message instead.
 */
package me.EvteTor.ultraChunkCollector.listeners;

import java.util.UUID;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.managers.FilterGUIManager;
import me.EvteTor.ultraChunkCollector.managers.HopperManager;
import me.EvteTor.ultraChunkCollector.managers.LangManager;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class HopperInteractionListener implements Listener {

    private final HopperManager hopperManager;
    private final FilterGUIManager filterGUIManager;
    private final LangManager langManager;

    public HopperInteractionListener(UltraChunkCollector plugin) {
        this.hopperManager = plugin.getHopperManager();
        this.filterGUIManager = plugin.getFilterGUIManager();
        this.langManager = plugin.getLangManager();
    }

    @EventHandler
    public void onHopperInteract(PlayerInteractEvent event) {
        // Only sneaking right-clicks on a block go on; a plain right-click keeps its normal
        // behaviour.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || !event.getPlayer().isSneaking() || event.getClickedBlock() == null) {
            return;
        }

        Player player = event.getPlayer();
        Block clickedBlock = event.getClickedBlock();
        Location loc = clickedBlock.getLocation();

        if (hopperManager.isChunkHopper(loc)) {
            // Cancel the default action, which would open the vanilla hopper inventory.
            event.setCancelled(true);

            UUID ownerUUID = hopperManager.getOwnerForLocation(loc);
            // A missing owner counts as not matching, so nobody gets the GUI for a hopper whose
            // owner is unknown.
            if (ownerUUID != null && player.getUniqueId().equals(ownerUUID)) {
                filterGUIManager.openGUI(player, loc);
            } else {
                langManager.sendMessage(player, "filterGUINoPermission", null);
            }
        }
    }
}
