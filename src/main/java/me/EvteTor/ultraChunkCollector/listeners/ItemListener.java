/*
 * Moves items that spawn inside a chunk with registered hoppers straight into those hoppers'
 * inventories, instead of leaving them on the ground. The spawn handler works out the real amount,
 * reading the RoseStacker stack size when the entity is stacked, and applies the global filter. It
 * splits that amount into sub-stacks and offers them to each hopper in the chunk in list order,
 * carrying any remainder on to the next hopper. At the end the entity is cancelled and removed,
 * shrunk to the leftover amount, or voided, depending on what is left and the full-hopper
 * behaviour setting.
 */
package me.EvteTor.ultraChunkCollector.listeners;

import dev.rosewood.rosestacker.api.RoseStackerAPI;
import dev.rosewood.rosestacker.stack.StackedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.managers.ConfigManager;
import me.EvteTor.ultraChunkCollector.managers.HopperManager;
import me.EvteTor.ultraChunkCollector.managers.LangManager;
import me.EvteTor.ultraChunkCollector.utils.ItemUtils;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds no per-event state, so each spawn event is handled on its own with the managers fetched
 * once in the constructor.
 */
public class ItemListener implements Listener {

    private final UltraChunkCollector plugin;
    private final HopperManager hopperManager;
    private final LangManager langManager;

    public ItemListener(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.hopperManager = plugin.getHopperManager();
        this.langManager = plugin.getLangManager();
    }

    /**
     * Runs at HIGHEST priority and skips events already cancelled, so only spawns still allowed by
     * lower-priority handlers are collected.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        Item itemEntity = event.getEntity();
        if (itemEntity.isDead()) {
            return;
        }

        Location itemLocation = itemEntity.getLocation();
        Chunk itemChunk = itemLocation.getChunk();

        if (!hopperManager.isWorldEnabled(itemChunk.getWorld())) {
            return;
        }

        // An empty list means the chunk has no collector, and the spawn proceeds untouched.
        List<Location> hoppersInChunk = hopperManager.getHopperLocationsInChunk(itemChunk);
        if (hoppersInChunk.isEmpty()) {
            return;
        }

        // This clone is the baseline for the amount, for the fallback item data, and for the debug
        // output, so later changes to the entity's stack do not affect it.
        ItemStack originalEntityStack = itemEntity.getItemStack().clone();
        boolean wasProcessedAsRoseStack = false;
        RoseStackerAPI rsAPI = plugin.getRoseStackerAPI();

        // Small stacks of common mob drops are left on the ground for the item scanner to pick up
        // once they reach the configured age. With 40 ticks, a RoseStacker stack qualifies at up
        // to max(1, 40/4) = 10 items and a vanilla stack at up to max(1, 40/8) = 5.
        if (ConfigManager.getItemScannerMinItemAgeTicks() > 0 && ItemUtils.isCommonMobDropMaterial(originalEntityStack.getType())) {
            boolean defer = false;
            if (rsAPI != null && rsAPI.isItemStacked(itemEntity)) {
                StackedItem tempRoseItem = rsAPI.getStackedItem(itemEntity);
                // The stacked case defers only when the RoseStacker size equals the entity's own
                // amount, so a stack already merged above its visible item count is collected now.
                if (tempRoseItem != null && tempRoseItem.getStackSize() == originalEntityStack.getAmount() && originalEntityStack.getAmount() <= Math.max(1, ConfigManager.getItemScannerMinItemAgeTicks() / 4) ) {
                    defer = true;
                }
            } else if (originalEntityStack.getAmount() <= Math.max(1, ConfigManager.getItemScannerMinItemAgeTicks() / 8)) {
                defer = true;
            }
            if (defer) {
                if (ConfigManager.isDebugMode()) {
                    plugin.getLogger().info("[ItemListener][Defer] Item " + originalEntityStack.getType() + " (Amount: " + originalEntityStack.getAmount() + ") deferred for scanner.");
                }
                return;
            }
        }

        ItemStack baseItemStackWithNBT;
        int trueTotalAmount;

        // A RoseStacker stack can hold far more than the entity's ItemStack shows, so its
        // getStackSize() is the true total. Its underlying item supplies the item data, and the
        // spawned stack is used when that item is missing or AIR.
        if (rsAPI != null && rsAPI.isItemStacked(itemEntity)) {
            StackedItem roseStackedItem = rsAPI.getStackedItem(itemEntity);
            if (roseStackedItem != null) {
                trueTotalAmount = roseStackedItem.getStackSize();
                ItemStack underlyingNBTProvider = null;
                Item roseUnderlyingItem = roseStackedItem.getItem();
                if (roseUnderlyingItem != null && roseUnderlyingItem.getItemStack() != null) {
                    underlyingNBTProvider = roseUnderlyingItem.getItemStack().clone();
                }
                if (underlyingNBTProvider == null || underlyingNBTProvider.getType() == Material.AIR ) {
                    baseItemStackWithNBT = originalEntityStack.clone();
                    if (ConfigManager.isDebugMode()) plugin.getLogger().warning("[ItemListener][RS] Fallback NBT for RS item: " + originalEntityStack.getType());
                } else {
                    baseItemStackWithNBT = underlyingNBTProvider;
                }
                wasProcessedAsRoseStack = true;
                if (ConfigManager.isDebugMode()) plugin.getLogger().info("[ItemListener][RS] Identified RS item. Base NBT: " + baseItemStackWithNBT.getType() + ", True Total: " + trueTotalAmount);
            } else {
                baseItemStackWithNBT = originalEntityStack.clone();
                trueTotalAmount = baseItemStackWithNBT.getAmount();
                if (ConfigManager.isDebugMode()) plugin.getLogger().warning("[ItemListener][RS] isItemStacked=true but getStackedItem=null. Vanilla: " + baseItemStackWithNBT);
            }
        } else {
            baseItemStackWithNBT = originalEntityStack.clone();
            trueTotalAmount = baseItemStackWithNBT.getAmount();
        }

        // A zero amount or an AIR base has nothing to collect, so the entity is removed and the
        // spawn cancelled to keep an empty item out of the world.
        if (trueTotalAmount <= 0 || baseItemStackWithNBT.getType() == Material.AIR) {
            if (ConfigManager.isDebugMode()) plugin.getLogger().info("[ItemListener] Item 0 or AIR. Original: " + originalEntityStack + ". Removing.");
            if (!itemEntity.isDead()) {
                itemEntity.remove();
            }
            event.setCancelled(true);
            return;
        }

        // A globally filtered item returns without cancelling, so it spawns normally and is not
        // collected.
        if (!hopperManager.isItemAllowedByGlobalFilter(baseItemStackWithNBT)) {
            if (ConfigManager.isDebugMode()) plugin.getLogger().info("[ItemListener] Item " + baseItemStackWithNBT.getType() + " filtered by GLOBAL config.");
            return;
        }

        List<ItemStack> stacksToOfferToHoppers = new ArrayList<>();
        // Sub-stacks are always 64; the inventory splits them further on insertion
        int subStackSize = 64;

        // For example, 150 items become sub-stacks of 64, 64 and 22. Each sub-stack is a clone of
        // the base, so it keeps the base's item data.
        int amountToSplit = trueTotalAmount;
        while (amountToSplit > 0) {
            int currentSubStackAmount = Math.min(amountToSplit, subStackSize);
            ItemStack subStack = baseItemStackWithNBT.clone();
            subStack.setAmount(currentSubStackAmount);
            stacksToOfferToHoppers.add(subStack);
            amountToSplit -= currentSubStackAmount;
        }

        if (ConfigManager.isDebugMode()) {
            String nbtPreview = "NoMeta";
            if (baseItemStackWithNBT.hasItemMeta()) {
                ItemMeta meta = baseItemStackWithNBT.getItemMeta();
                // Calls toString() twice and keeps at most the first 50 characters for the log
                // line.
                nbtPreview = meta.toString().substring(0, Math.min(50, meta.toString().length()));
            }
            plugin.getLogger().info("[ItemListener][Pre-Distribute] Offering " + trueTotalAmount + "x " + baseItemStackWithNBT.getType() + (wasProcessedAsRoseStack ? " (RoseStacked)" : " (Vanilla)") + " as " + stacksToOfferToHoppers.size() + " sub-stacks. NBT Preview: " + nbtPreview);
        }

        int totalAmountSuccessfullyAddedToHoppers = 0;
        boolean allSubStacksWereTaken = true;
        // Holds the sub-stacks still unplaced. Each hopper pass replaces it with what that hopper
        // refused or could not fit.
        List<ItemStack> subStacksStillToDistribute = new ArrayList<>(stacksToOfferToHoppers);

        for (Location hopperLocLoop : hoppersInChunk) {
            if (subStacksStillToDistribute.isEmpty()) break;

            Hopper targetHopperState = hopperManager.getHopperByLocation(hopperLocLoop);
            if (targetHopperState == null) continue;

            Inventory hopperInventory = targetHopperState.getInventory();
            List<ItemStack> subStacksNotTaken = new ArrayList<>();
            boolean thisHopperTookAtLeastOneItem = false;

            // Try to add each sub-stack to the current hopper
            for (ItemStack subStackToOfferThisHopper : subStacksStillToDistribute) {
                // A per-hopper filter rejection passes the whole sub-stack on unchanged to the
                // next hopper.
                if (!hopperManager.isItemAllowedByHopper(subStackToOfferThisHopper, hopperLocLoop)) {
                    subStacksNotTaken.add(subStackToOfferThisHopper);
                    continue;
                }

                // A clone is offered because addItem may change the stack it is given. Only one
                // stack is passed, so any leftover is keyed at index 0.
                HashMap<Integer, ItemStack> leftovers = hopperInventory.addItem(subStackToOfferThisHopper.clone());
                if (leftovers.isEmpty()) {
                    totalAmountSuccessfullyAddedToHoppers += subStackToOfferThisHopper.getAmount();
                    thisHopperTookAtLeastOneItem = true;
                } else {
                    ItemStack subStackRemainder = leftovers.get(0);
                    // With a sub-stack of 64 and a remainder of 20, 44 items went into this hopper
                    // and the 20 go on to the next one.
                    int amountTakenFromThisSubStack = subStackToOfferThisHopper.getAmount() - subStackRemainder.getAmount();
                    totalAmountSuccessfullyAddedToHoppers += amountTakenFromThisSubStack;
                    if (amountTakenFromThisSubStack > 0) {
                        thisHopperTookAtLeastOneItem = true;
                    }
                    subStacksNotTaken.add(subStackRemainder);
                    allSubStacksWereTaken = false;
                }
            }

            subStacksStillToDistribute = subStacksNotTaken;

            // Sound and particles play only at hoppers that took at least one item, so one spawn
            // can trigger them at several hoppers.
            if (thisHopperTookAtLeastOneItem) {
                if (ConfigManager.isDebugMode()) plugin.getLogger().info("[ItemListener][Distribute] Hopper " + hopperLocLoop.toVector() + " processed items. Sub-stacks remaining for next hopper: " + subStacksStillToDistribute.size());

                if (ConfigManager.isPickupSoundEnabled() && ConfigManager.getPickupSound() != null) {
                    hopperLocLoop.getWorld().playSound(hopperLocLoop, ConfigManager.getPickupSound(), ConfigManager.getPickupSoundVolume(), ConfigManager.getPickupSoundPitch());
                }

                if (ConfigManager.isPickupEffectEnabled() && ConfigManager.getPickupEffectParticle() != null) {
                    // Offsets the particles to the horizontal centre of the hopper block, slightly
                    // above its top.
                    Location particleLoc = hopperLocLoop.clone().add(0.5, 1.2, 0.5);
                    hopperLocLoop.getWorld().spawnParticle(ConfigManager.getPickupEffectParticle(), particleLoc, ConfigManager.getPickupEffectCount(), ConfigManager.getPickupEffectOffsetX(), ConfigManager.getPickupEffectOffsetY(), ConfigManager.getPickupEffectOffsetZ(), ConfigManager.getPickupEffectExtraData());
                }

                // Items still unplaced after a hopper took some mean that hopper filled up during
                // this event, so its owner is notified.
                if (!subStacksStillToDistribute.isEmpty()) {
                    String locStr = hopperLocLoop.getBlockX() + "," + hopperLocLoop.getBlockY() + "," + hopperLocLoop.getBlockZ();
                    hopperManager.notifyHopperOwnerIfFull(hopperLocLoop, locStr, "became full during collection");
                }
            }
            // Resets the flag that an earlier partial insert cleared, because every sub-stack has
            // now been placed somewhere.
            if (subStacksStillToDistribute.isEmpty()) {
                allSubStacksWereTaken = true;
                break;
            }
        }

        int totalAmountLeftOnGroundAfterAllHoppers = 0;
        for (ItemStack leftStack : subStacksStillToDistribute) {
            totalAmountLeftOnGroundAfterAllHoppers += leftStack.getAmount();
        }

        // Everything was placed: the spawn is cancelled and the entity removed, so no item stays
        // in the world.
        if (allSubStacksWereTaken && totalAmountLeftOnGroundAfterAllHoppers == 0) {
            event.setCancelled(true);
            if (!itemEntity.isDead()) itemEntity.remove();
            if (ConfigManager.isDebugMode()) plugin.getLogger().info("[ItemListener] FINAL: All " + trueTotalAmount + "x " + baseItemStackWithNBT.getType() + " collected.");
        } else if (totalAmountLeftOnGroundAfterAllHoppers > 0) {
            // The leftover is rebuilt from the base item data with the summed amount. For a
            // RoseStacker item, the stack size is also set so the plugin's count matches.
            ItemStack finalGroundStack = baseItemStackWithNBT.clone();
            finalGroundStack.setAmount(totalAmountLeftOnGroundAfterAllHoppers);
            itemEntity.setItemStack(finalGroundStack);
            if (wasProcessedAsRoseStack) rsAPI.getStackedItem(itemEntity).setStackSize(totalAmountLeftOnGroundAfterAllHoppers);
            String fullBehavior = ConfigManager.getFullHopperBehavior();
            // With VOID the leftover is discarded as well. Any other behaviour value leaves the
            // shrunk entity on the ground.
            if (fullBehavior.equals("VOID")) {
                event.setCancelled(true);
                if (!itemEntity.isDead()) itemEntity.remove();
            }
            if (ConfigManager.isDebugMode()) plugin.getLogger().info("[ItemListener] FINAL: " + totalAmountLeftOnGroundAfterAllHoppers + "x " + baseItemStackWithNBT.getType() + " left. Behavior: " + fullBehavior);
        } else {
            // Reached only when the leftover amounts add up to zero while the all-taken flag is
            // false. The entity is removed in that case too.
            event.setCancelled(true);
            if (!itemEntity.isDead()) itemEntity.remove();
            if (ConfigManager.isDebugMode()) plugin.getLogger().info("[ItemListener] FINAL: No calculated items left, but not all taken. Entity removed.");
        }
    }
}
