/*
 * When enabled in config, replaces the normal hopper push from registered chunk hoppers with a
 * throttled bulk transfer. Each vanilla move event from such a hopper is cancelled. If that
 * location's cooldown has run out, the time is saved and a task on the next tick moves up to the
 * configured amount, slot by slot, from the source inventory into the event's destination. Moves
 * from other holders, or from hoppers that are not registered, are left as they are.
 */
package me.EvteTor.ultraChunkCollector.listeners;

import java.util.HashMap;
import java.util.Map;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.managers.ConfigManager;
import me.EvteTor.ultraChunkCollector.managers.HopperManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class HopperTransferListener implements Listener {

    private final UltraChunkCollector plugin;
    private final HopperManager hopperManager;
    /**
     * Time in milliseconds of the last transfer started from each chunk hopper location.
     */
    private final Map<Location, Long> customTransferCooldown = new HashMap<>();

    public HopperTransferListener(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.hopperManager = plugin.getHopperManager();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperMoveItem(InventoryMoveItemEvent event) {
        if (!ConfigManager.isCustomHopperTransferEnabled()) {
            return;
        }

        Inventory sourceInventory = event.getSource();
        Inventory destinationInventory = event.getDestination();

        // Checking the source holder means only pushes out of a hopper are handled here.
        if (!(sourceInventory.getHolder() instanceof Hopper)) {
            return;
        }

        Hopper sourceHopperState = (Hopper) sourceInventory.getHolder();
        Location sourceHopperLocation = sourceHopperState.getLocation();

        if (!hopperManager.isChunkHopper(sourceHopperLocation)) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastTransfer = customTransferCooldown.getOrDefault(sourceHopperLocation, 0L);
        // Cooldown ticks become milliseconds at 50 ms per tick, so 8 ticks means 400 ms. Events
        // inside that window are just cancelled, so the vanilla single-item move never happens for
        // a chunk hopper.
        if (now - lastTransfer < (ConfigManager.getCustomHopperTransferCooldownTicks() * 50)) {
            event.setCancelled(true);
            return;
        }

        // The event is cancelled even when a transfer goes ahead, because the task below moves the
        // items itself.
        event.setCancelled(true);
        customTransferCooldown.put(sourceHopperLocation, now);

        // The task runs on a later tick and checks again that the chunk is loaded and the block is
        // still a hopper, since either can change by then.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!sourceHopperState.getChunk().isLoaded() || !(sourceHopperState.getBlock().getState() instanceof Hopper)) {
                    return;
                }

                int transferAmount = ConfigManager.getCustomHopperTransferAmount();
                int actuallyTransferredTotal = 0;

                for (int i = 0; i < sourceInventory.getSize(); i++) {
                    ItemStack sourceStack = sourceInventory.getItem(i);
                    if (sourceStack == null || sourceStack.getType() == Material.AIR || sourceStack.getAmount() == 0) {
                        continue;
                    }

                    ItemStack toTransfer = sourceStack.clone();
                    // Each slot offers the smaller of its amount and what is left of the budget.
                    // With a budget of 16, a slot of 10 tries 10 and a next slot of 40 tries 6.
                    int amountFromThisSlotToTry = Math.min(toTransfer.getAmount(), transferAmount - actuallyTransferredTotal);

                    if (amountFromThisSlotToTry <= 0) {
                        break;
                    }
                    toTransfer.setAmount(amountFromThisSlotToTry);

                    Map<Integer, ItemStack> leftovers = destinationInventory.addItem(toTransfer.clone());
                    int successfullyTransferredFromThisSlot = amountFromThisSlotToTry;

                    if (!leftovers.isEmpty()) {
                        successfullyTransferredFromThisSlot -= leftovers.get(0).getAmount(); // Single stack added, so leftovers sit at index 0
                    }

                    // The source loses only what actually reached the destination, so items that
                    // found no room stay where they were.
                    if (successfullyTransferredFromThisSlot > 0) {
                        sourceStack.setAmount(sourceStack.getAmount() - successfullyTransferredFromThisSlot);
                        if (sourceStack.getAmount() <= 0) {
                            sourceInventory.setItem(i, null);
                        } else {
                            sourceInventory.setItem(i, sourceStack);
                        }
                        actuallyTransferredTotal += successfullyTransferredFromThisSlot;
                        if (ConfigManager.isDebugMode()) {
                            plugin.getLogger().info("[UCC Transfer] Moved " + successfullyTransferredFromThisSlot + "x " + toTransfer.getType() + " from UCC at " + hopperManager.locToStringForDebug(sourceHopperLocation));
                        }
                    }
                    // The loop ends once the budget is used up, even if more slots still hold
                    // items.
                    if (actuallyTransferredTotal >= transferAmount) {
                        break;
                    }
                }
            }
        }.runTask(plugin);
    }
}
