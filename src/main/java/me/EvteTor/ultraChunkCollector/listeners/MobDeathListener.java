/*
 * Sends the drops of non-player mobs that die in lava into the hoppers of the chunk where they
 * died. It takes the drops out of the death event and offers them to each hopper in list order,
 * each hopper taking what fits. Whatever is still unplaced after the last hopper is not put back
 * into the drops, so it does not drop. Pickup sound and particles play once, at the first hopper
 * in the list.
 */
package me.EvteTor.ultraChunkCollector.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.managers.ConfigManager;
import me.EvteTor.ultraChunkCollector.managers.HopperManager;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MobDeathListener implements Listener {

    private final HopperManager hopperManager;

    public MobDeathListener(UltraChunkCollector plugin) {
        this.hopperManager = plugin.getHopperManager();
    }

    /**
     * Runs at HIGH priority and skips cancelled events. It acts only when lava-death collection is
     * enabled and there are drops.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!ConfigManager.isCollectLavaDeathDropsEnabled() || event.getDrops().isEmpty()) {
            return;
        }

        if (event.getEntity() instanceof Player) {
            return;
        }

        Location deathLocation = event.getEntity().getLocation();
        // Checks the block at the entity's own location, so only a mob standing in lava counts,
        // not one near it.
        if (deathLocation.getBlock().getType() != Material.LAVA) {
            return;
        }

        Chunk chunk = deathLocation.getChunk();
        if (!hopperManager.isWorldEnabled(chunk.getWorld())) {
            return;
        }

        List<Location> hoppersInChunk = hopperManager.getHopperLocationsInChunk(chunk);
        if (hoppersInChunk.isEmpty()) {
            return;
        }

        // The drops are copied before the list is cleared, so the game spawns none of them. From
        // here on, this copy is the only record of those items.
        List<ItemStack> itemsToCollect = new ArrayList<>(event.getDrops());
        event.getDrops().clear();

        boolean itemsWereCollected = false;
        for (Location hopperLoc : hoppersInChunk) {
            if (itemsToCollect.isEmpty()) break;

            Hopper targetHopper = hopperManager.getHopperByLocation(hopperLoc);
            if (targetHopper != null) {
                Inventory hopperInventory = targetHopper.getInventory();
                List<ItemStack> remainingItems = new ArrayList<>();
                for (ItemStack item : itemsToCollect) {
                    // A clone is offered so the drop stack is left as it was. The single-argument
                    // call keys any remainder at index 0, and that remainder goes on to the next
                    // hopper.
                    HashMap<Integer, ItemStack> leftovers = hopperInventory.addItem(item.clone());
                    if (!leftovers.isEmpty()) {
                        remainingItems.add(leftovers.get(0));
                    } else {
                        // Set only when a drop fits completely. A partial fit sends the remainder
                        // on but does not set this flag.
                        itemsWereCollected = true;
                    }
                }
                itemsToCollect = remainingItems;

                // Drops still unplaced after this hopper's pass mean it is full or could not fit
                // them, so its owner is notified.
                if (!itemsToCollect.isEmpty()) {
                    String locStr = hopperLoc.getBlockX() + ", " + hopperLoc.getBlockY() + ", " + hopperLoc.getBlockZ();
                    hopperManager.notifyHopperOwnerIfFull(hopperLoc, locStr, "became full from a lava death");
                }
            }
        }

        if (itemsWereCollected) {
            // Feedback always goes to the first listed hopper, which may not be the one that took
            // the items.
            Location firstHopperLoc = hoppersInChunk.get(0);
            if (ConfigManager.isPickupSoundEnabled() && ConfigManager.getPickupSound() != null) {
                firstHopperLoc.getWorld().playSound(firstHopperLoc, ConfigManager.getPickupSound(), ConfigManager.getPickupSoundVolume(), ConfigManager.getPickupSoundPitch());
            }
            if (ConfigManager.isPickupEffectEnabled() && ConfigManager.getPickupEffectParticle() != null) {
                Location particleLoc = firstHopperLoc.clone().add(0.5, 1.2, 0.5);
                firstHopperLoc.getWorld().spawnParticle(ConfigManager.getPickupEffectParticle(), particleLoc, ConfigManager.getPickupEffectCount(), ConfigManager.getPickupEffectOffsetX(), ConfigManager.getPickupEffectOffsetY(), ConfigManager.getPickupEffectOffsetZ(), ConfigManager.getPickupEffectExtraData());
            }
        }
    }
}
