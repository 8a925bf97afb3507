/*
 * Runs as a BukkitRunnable that moves dropped item entities in chunks holding registered hoppers
 * into those hoppers. For each chunk key from HopperManager, it uses one hopper location to find
 * the world and chunk. It then gathers that chunk's hoppers and walks its item entities, taking
 * each item's true amount from the plain stack or, when the entity is stacked, from RoseStacker's
 * stack size. That amount is offered to the hoppers in list order, with each remainder passed on
 * to the next hopper. The entity is then shrunk to the remainder, voided, or removed. Settings are
 * read from ConfigManager statics on every run, and a per-chunk cap limits how many items one run
 * handles.
 */
package me.EvteTor.ultraChunkCollector.tasks;

import dev.rosewood.rosestacker.api.RoseStackerAPI;
import dev.rosewood.rosestacker.stack.StackedItem;

import java.util.HashMap;
import java.util.List;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.managers.ConfigManager;
import me.EvteTor.ultraChunkCollector.managers.HopperManager;
import me.EvteTor.ultraChunkCollector.managers.ItemManager;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class ItemScannerTask extends BukkitRunnable {
    private final UltraChunkCollector plugin;
    private final HopperManager hopperManager;
    private final ItemManager itemManager;

    /**
     * The managers are captured once here, so the task keeps using these instances for its whole
     * life.
     */
    public ItemScannerTask(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.hopperManager = plugin.getHopperManager();
        this.itemManager = plugin.getItemManager();
    }

    @Override
    public void run() {
        // Checked on every run, so turning the scanner off in config stops all work without
        // cancelling the task.
        if (!ConfigManager.isItemScannerEnabled()) return;

        // Items younger than this are left for a later run; with a minimum of 20, an item with
        // getTicksLived 15 is skipped this time.
        int minAgeTicks = ConfigManager.getItemScannerMinItemAgeTicks();
        // May be null, and in that case every non-collector item takes the plain-stack path below.
        RoseStackerAPI rsAPI = plugin.getRoseStackerAPI();

        for (String chunkKey : hopperManager.getActiveHopperChunkKeys()) {
            // Any single hopper in the chunk is enough, because it only serves to resolve the
            // world and chunk.
            Location referenceHopperLocationForChunk = hopperManager.getAnyHopperLocationByChunkKey(chunkKey);

            // The chunk is skipped when there is no location, no world, or the world is disabled;
            // only the null-location case is logged.
            if (referenceHopperLocationForChunk == null || referenceHopperLocationForChunk.getWorld() == null ||
                    !hopperManager.isWorldEnabled(referenceHopperLocationForChunk.getWorld())) {
                if (ConfigManager.isDebugMode() && referenceHopperLocationForChunk == null) {
                    plugin.getLogger().fine("[Scanner] ChunkKey " + chunkKey + " exists, but getAnyHopperLocationByChunkKey returned null. Skipping.");
                }
                continue;
            }

            Chunk chunk = referenceHopperLocationForChunk.getChunk();
            if (!chunk.isLoaded()) {
                if (ConfigManager.isDebugMode()) plugin.getLogger().fine("[Scanner] Chunk " + chunkKey + " is not loaded. Skipping scan for this chunk.");
                continue;
            }

            // The order of this list decides which hopper is offered an item first.
            List<Location> hoppersToTryInThisChunk = hopperManager.getHopperLocationsInChunk(chunk);
            if (hoppersToTryInThisChunk.isEmpty()) {
                if (ConfigManager.isDebugMode()) plugin.getLogger().fine("[Scanner] ChunkKey " + chunkKey + " loaded, but getHopperLocationsInChunk returned empty list. Skipping.");
                continue;
            }

            // Counts item entities, not individual units, and is checked against the per-scan cap
            // further down.
            int itemsProcessedInChunkThisScanCycle = 0;
            for (Entity entity : chunk.getEntities()) {
                if (!(entity instanceof Item itemEntity) || itemEntity.isDead() || !itemEntity.isValid() || itemEntity.getTicksLived() < minAgeTicks) {
                    continue;
                }

                ItemStack originalEntityStack = itemEntity.getItemStack();
                ItemStack itemStackToProcess;
                int finalAmountToCollect;
                boolean wasRoseStacked = false;
                // Collector items are detected first, so they skip both the RoseStacker path and
                // the global filter.
                boolean isUCCItemItself = itemManager.isChunkCollectorItem(originalEntityStack);

                if (isUCCItemItself) {
                    // Cloned so that changing the amount or handing the stack to a hopper never
                    // touches the entity's own stack.
                    itemStackToProcess = originalEntityStack.clone();
                    finalAmountToCollect = itemStackToProcess.getAmount();
                    if (ConfigManager.isDebugMode()) {
                        plugin.getLogger().info("[Scanner] Detected a UCC item on ground: " + itemStackToProcess.getType() + " Amount: " + finalAmountToCollect);
                    }
                } else if (rsAPI != null && rsAPI.isItemStacked(itemEntity)) {
                    StackedItem roseStackedItem = rsAPI.getStackedItem(itemEntity);
                    if (roseStackedItem != null) {
                        // The RoseStacker stack size is the real count, which can be far above the
                        // entity stack's own amount, for example 500 units shown by one entity.
                        finalAmountToCollect = roseStackedItem.getStackSize();
                        Item underlyingBukkitItemEntity = roseStackedItem.getItem();
                        ItemStack baseStack = originalEntityStack;
                        // The underlying entity's stack is preferred as the template for type and
                        // metadata, unless it is null or AIR.
                        if (underlyingBukkitItemEntity != null && underlyingBukkitItemEntity.getItemStack() != null && underlyingBukkitItemEntity.getItemStack().getType() != Material.AIR) {
                            baseStack = underlyingBukkitItemEntity.getItemStack();
                        }
                        itemStackToProcess = baseStack.clone();
                        itemStackToProcess.setAmount(finalAmountToCollect);
                        wasRoseStacked = true;
                        if (ConfigManager.isDebugMode()) plugin.getLogger().info("[Scanner][RS] RoseStacked item detected. Type: " + itemStackToProcess.getType() + ", True Amount from RS: " + finalAmountToCollect);
                    } else {
                        // Falls back to the entity's own stack when RoseStacker reports the item
                        // as stacked but returns no StackedItem.
                        itemStackToProcess = originalEntityStack.clone();
                        finalAmountToCollect = itemStackToProcess.getAmount();
                        if (ConfigManager.isDebugMode()) plugin.getLogger().warning("[Scanner][RS] isItemStacked true, but getStackedItem was null for: " + originalEntityStack.getType() + ". Using vanilla processing.");
                    }
                } else {
                    itemStackToProcess = originalEntityStack.clone();
                    finalAmountToCollect = itemStackToProcess.getAmount();
                }

                // An empty or AIR result is removed outright instead of being offered to hoppers.
                if (finalAmountToCollect <= 0 || itemStackToProcess.getType() == Material.AIR) {
                    if (ConfigManager.isDebugMode()) plugin.getLogger().info("[Scanner] Item " + originalEntityStack.getType() + " resulted in 0 amount or AIR. Removing.");
                    if (!itemEntity.isDead()) itemEntity.remove();
                    continue;
                }

                // A globally filtered item stays on the ground untouched and does not count toward
                // the per-chunk cap.
                if (!isUCCItemItself && !hopperManager.isItemAllowedByGlobalFilter(itemStackToProcess)) {
                    if (ConfigManager.isDebugMode()) plugin.getLogger().fine("[Scanner] Item " + itemStackToProcess.getType() + " filtered out by GLOBAL config for chunk " + chunkKey);
                    continue;
                }

                // A working copy that shrinks to whatever is still undelivered after each hopper.
                ItemStack currentStackToDistribute = itemStackToProcess.clone();
                boolean someItemsWereTakenByAnyHopperThisCycle = false; // Track overall if anything was taken

                for (Location currentHopperLocInChunk : hoppersToTryInThisChunk) {
                    // Stops once an earlier hopper has taken everything.
                    if (currentStackToDistribute == null || currentStackToDistribute.getAmount() <= 0) break;

                    Hopper targetHopperState = hopperManager.getHopperByLocation(currentHopperLocInChunk);
                    if (targetHopperState == null) continue;

                    // Per-hopper filtering lets a later hopper in the list take an item that this
                    // one refuses.
                    if (!hopperManager.isItemAllowedByHopper(currentStackToDistribute, currentHopperLocInChunk)) {
                        continue;
                    }

                    Inventory hopperInventory = targetHopperState.getInventory();

                    // Create a copy to offer this specific hopper, so currentStackToDistribute isn't modified by addItem directly in a way that breaks this loop's logic
                    HashMap<Integer, ItemStack> leftovers = hopperInventory.addItem(currentStackToDistribute.clone());

                    // Read before the remainder replaces the working stack. For example, offering
                    // 40 and getting 15 back means this hopper took 25, and 15 go on to the next
                    // hopper.
                    int amountOfferedToThisHopper = currentStackToDistribute.getAmount();
                    int amountActuallyTakenByThisHopper;

                    if (leftovers.isEmpty()) {
                        amountActuallyTakenByThisHopper = amountOfferedToThisHopper;
                        currentStackToDistribute = null;
                    } else {
                        // addItem keys leftovers by the index of the argument, and only one stack
                        // is passed, so the remainder is at key 0.
                        ItemStack whatCouldNotBeAdded = leftovers.get(0);
                        amountActuallyTakenByThisHopper = amountOfferedToThisHopper - whatCouldNotBeAdded.getAmount();
                        currentStackToDistribute = whatCouldNotBeAdded; // This is the remainder
                    }

                    // Sound and particles play only when this hopper actually accepted something.
                    if (amountActuallyTakenByThisHopper > 0) {
                        someItemsWereTakenByAnyHopperThisCycle = true;
                        if (ConfigManager.isDebugMode()) {
                            plugin.getLogger().fine("[Scanner] Hopper at " + hopperManager.locToStringForDebug(currentHopperLocInChunk) +
                                    " took " + amountActuallyTakenByThisHopper + " of " + itemStackToProcess.getType());
                        }

                        // Pickup effects play for each hopper that takes part of the stack.
                        if (ConfigManager.isPickupSoundEnabled() && ConfigManager.getPickupSound() != null) {
                            currentHopperLocInChunk.getWorld().playSound(currentHopperLocInChunk, ConfigManager.getPickupSound(), ConfigManager.getPickupSoundVolume(), ConfigManager.getPickupSoundPitch());
                        }
                        if (ConfigManager.isPickupEffectEnabled() && ConfigManager.getPickupEffectParticle() != null) {
                            // Offsets of 0.5, 1.2 and 0.5 put the particles above the center of
                            // the hopper block.
                            Location particleLoc = currentHopperLocInChunk.clone().add(0.5, 1.2, 0.5);
                            currentHopperLocInChunk.getWorld().spawnParticle(
                                    ConfigManager.getPickupEffectParticle(),
                                    particleLoc,
                                    ConfigManager.getPickupEffectCount(),
                                    ConfigManager.getPickupEffectOffsetX(),
                                    ConfigManager.getPickupEffectOffsetY(),
                                    ConfigManager.getPickupEffectOffsetZ(),
                                    ConfigManager.getPickupEffectExtraData()
                            );
                        }
                    }
                    // After this hopper (or failing to take anything), if currentStackToDistribute is still not null, loop continues to next hopper
                    if (currentStackToDistribute != null && currentStackToDistribute.getAmount() > 0 && amountOfferedToThisHopper > currentStackToDistribute.getAmount()) {
                        // This hopper took part of the stack and is now full; notify its owner
                        String locStr = currentHopperLocInChunk.getBlockX() + ", " + currentHopperLocInChunk.getBlockY() + ", " + currentHopperLocInChunk.getBlockZ();
                        // The message label depends on whether the full-hopper behavior is VOID,
                        // compared here without regard to case.
                        hopperManager.notifyHopperOwnerIfFull(currentHopperLocInChunk, locStr, ConfigManager.getFullHopperBehavior().equalsIgnoreCase("VOID") ? "voided (scanner)" : "left (scanner)");
                    }
                }

                if (currentStackToDistribute != null && currentStackToDistribute.getAmount() > 0) {
                    // The entity keeps only what no hopper accepted.
                    itemEntity.setItemStack(currentStackToDistribute);
                    // RoseStacker's stack size is set to the same remainder, so the stacked count
                    // does not keep the units already delivered.
                    if (wasRoseStacked) rsAPI.getStackedItem(itemEntity).setStackSize(currentStackToDistribute.getAmount());
                    if (ConfigManager.isDebugMode()) {
                        plugin.getLogger().info("[Scanner] Items left on ground for entity " + itemEntity.getUniqueId() + ": " +
                                currentStackToDistribute.getAmount() + "x " + currentStackToDistribute.getType());
                    }
                    // Under VOID, the leftover is removed after being written back, so nothing
                    // stays on the ground.
                    if (ConfigManager.getFullHopperBehavior().equals("VOID")) {
                        if (ConfigManager.isDebugMode()) plugin.getLogger().info("[Scanner] VOIDING leftover " + currentStackToDistribute.getAmount() + "x " + currentStackToDistribute.getType());
                        if (!itemEntity.isDead()) itemEntity.remove();
                    }
                } else { // All items taken by one or more hoppers
                    // Nothing is left, so the entity is removed; the isDead check avoids removing
                    // an entity twice.
                    if (!itemEntity.isDead()) itemEntity.remove();
                    if (ConfigManager.isDebugMode()) {
                        plugin.getLogger().info("[Scanner] Fully collected " + finalAmountToCollect + "x " + itemStackToProcess.getType() + (wasRoseStacked ? " (RS)" : (isUCCItemItself ? " (UCC Item)" : "")) + " from entity " + itemEntity.getUniqueId());
                    }
                }
                // An item counts as processed when any hopper took from it, when its remainder is
                // below the entity's original amount, or when it was fully delivered.
                if (someItemsWereTakenByAnyHopperThisCycle || (currentStackToDistribute != null && currentStackToDistribute.getAmount() < originalEntityStack.getAmount()) || currentStackToDistribute == null) {
                    itemsProcessedInChunkThisScanCycle++;
                }

                // Reaching the cap ends the scan of this chunk only, and the outer loop moves on
                // to the next chunk key.
                if (itemsProcessedInChunkThisScanCycle >= ConfigManager.getItemScannerMaxItemsPerScan()) {
                    if (ConfigManager.isDebugMode()) plugin.getLogger().info("[Scanner] Hit item process limit (" + ConfigManager.getItemScannerMaxItemsPerScan() + ") for chunk " + chunkKey + " this scan cycle.");
                    break;
                }
            }
        }
    }
}
