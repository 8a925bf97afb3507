/*
 * Registers chunk collector hoppers when players place the collector item, and unregisters them
 * when they break one, giving back the collector item in place of the block's normal drop. Three
 * break handlers share one event. At LOWEST, the breaker's count of plain hopper items goes into a
 * per-player map. At HIGHEST come the permission, empty-inventory and removal checks. At MONITOR,
 * that count is taken out of the map and any plain hoppers above it are trimmed, once at once and
 * again on the next tick. The count and trim only happen when direct give on break is enabled and
 * the broken block is a registered chunk hopper.
 */
package me.EvteTor.ultraChunkCollector.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.managers.ConfigManager;
import me.EvteTor.ultraChunkCollector.managers.HopperManager;
import me.EvteTor.ultraChunkCollector.managers.ItemManager;
import me.EvteTor.ultraChunkCollector.managers.LangManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

public class BlockListener implements Listener {

    private final UltraChunkCollector plugin;
    private final HopperManager hopperManager;
    private final LangManager langManager;
    private final ItemManager itemManager;

    // Map to track how many vanilla hoppers a player had BEFORE breaking a block.
    // Key: Player UUID, Value: Count of vanilla hoppers
    private final Map<UUID, Integer> preBreakVanillaHopperCounts = new HashMap<>();

    public BlockListener(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.hopperManager = plugin.getHopperManager();
        this.langManager = plugin.getLangManager();
        this.itemManager = plugin.getItemManager();
    }

    /**
     * Runs at HIGHEST with ignoreCancelled, so placements already cancelled by other handlers
     * never get registered. In worlds that are not enabled, placement is left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block blockPlaced = event.getBlockPlaced();
        ItemStack itemInHand = event.getItemInHand();

        if (!hopperManager.isWorldEnabled(player.getWorld())) {
            return;
        }
        // Without the place permission, ordinary blocks can still be placed; only placing the
        // collector item is cancelled, with a message.
        if (!player.hasPermission("ultrachunkcollector.place")) {
            if (itemManager.isChunkCollectorItem(itemInHand)) {
                langManager.sendMessage(player, "noPermission", null);
                event.setCancelled(true);
            }
            return;
        }

        // Both the placed block type and the held item must match, because the material alone
        // would also match a plain hopper.
        if (blockPlaced.getType() == ConfigManager.getChunkHopperMaterial()) {
            if (itemManager.isChunkCollectorItem(itemInHand)) {
                if (ConfigManager.isRequireSupportBlock()) {
                    // Check block BELOW the placed hopper
                    Block supportBlock = blockPlaced.getRelative(0, -1, 0);
                    // The material name in the message is lowercased with underscores turned into
                    // spaces, e.g. GOLD_BLOCK becomes "gold block".
                    if (supportBlock.getType() != ConfigManager.getSupportBlockMaterial()) {
                        langManager.sendMessage(player, "chunkCollectorRequiresSupport",
                                LangManager.placeholders("support_material", ConfigManager.getSupportBlockMaterial().toString().toLowerCase().replace("_", " ")));
                        event.setCancelled(true);
                        return;
                    }
                }

                // When addHopper returns false the placement is cancelled, so no unregistered
                // block of that material is left behind for the item.
                if (hopperManager.addHopper(blockPlaced.getLocation(), player)) {
                    Location loc = blockPlaced.getLocation();
                    String locString = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
                    langManager.sendMessage(player, "hopperNowActive", LangManager.placeholders("location", locString));
                    loc.getWorld().playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);
                    // The 0.5 offset centres the particles in the block rather than at its corner.
                    loc.getWorld().spawnParticle(Particle.END_ROD, loc.clone().add(0.5,0.5,0.5), 30, 0.2, 0.2, 0.2, 0.05);
                } else {
                    event.setCancelled(true);
                }
            } else {
                // A placed block of the hopper material that is not the collector item is only
                // logged, and only in debug mode.
                if (ConfigManager.isDebugMode() && itemInHand.getType() == ConfigManager.getChunkHopperMaterial()) {
                    plugin.getLogger().fine("Player " + player.getName() + " placed a vanilla " + ConfigManager.getChunkHopperMaterial() + " at " + locToString(blockPlaced.getLocation()));
                }
            }
        }
    }

    // LOWEST priority runs before the main break handler, so the count is taken first
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreakLowest(BlockBreakEvent event) {
        // Without direct give no count is taken, and the MONITOR handler also returns early on the
        // same flag.
        if (!ConfigManager.isGiveHopperDirectlyOnBreak()) return;

        // Only care if it's an Ultra Chunk Collector
        if (hopperManager.isChunkHopper(event.getBlock().getLocation())) {
            // Snapshot the player's vanilla hopper count BEFORE the break logic runs
            preBreakVanillaHopperCounts.put(event.getPlayer().getUniqueId(), countVanillaHoppers(event.getPlayer()));
        }
    }

    /**
     * Only registered chunk hoppers in enabled worlds are handled here; every other block breaks
     * normally.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        if (!hopperManager.isWorldEnabled(player.getWorld())) return;

        if (hopperManager.isChunkHopper(block.getLocation())) {
            if (!player.hasPermission("ultrachunkcollector.break")) {
                langManager.sendMessage(player, "noPermission", null);
                event.setCancelled(true);
                return;
            }

            // Any single non-air slot cancels the break, and the player gets both the localized
            // message and a fixed red line.
            if (block.getState() instanceof Hopper) {
                Hopper hopper = (Hopper) block.getState();
                for (ItemStack item : hopper.getInventory().getContents()) {
                    if (item != null && !item.getType().isAir()) {
                        langManager.sendMessage(player, "hopperNotEmpty", null);
                        player.sendMessage("§cYou must empty the Chunk Hopper before breaking it!");
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            // The hopper leaves the registry only after the permission and emptiness checks pass,
            // so a cancelled break keeps it registered.
            boolean removedSuccessfully = hopperManager.removeHopper(block.getLocation(), player);

            if (removedSuccessfully) {
                Location loc = block.getLocation();
                String locString = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
                langManager.sendMessage(player, "hopperDeactivated", LangManager.placeholders("location", locString));
                loc.getWorld().playSound(loc, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.0f);
                loc.getWorld().spawnParticle(Particle.LARGE_SMOKE, loc.clone().add(0.5,0.5,0.5), 20, 0.2, 0.2, 0.2, 0.05);

                // Both branches turn off the vanilla drop. Only non-creative players get a
                // collector item back, either in their inventory or dropped on the ground.
                if (player.getGameMode() != GameMode.CREATIVE) {

                    // --- ANTI-DUPE LOGIC ---
                    event.setDropItems(false); // STOP the block from dropping its item.

                    // addItem returns whatever did not fit, and those stacks are dropped at the
                    // block's centre instead of being lost.
                    if (ConfigManager.isGiveHopperDirectlyOnBreak()) {
                        // Give the special item directly; whatever doesn't fit is dropped.
                        ItemStack collectorItem = itemManager.getChunkCollectorItem(1);
                        if (collectorItem != null) {
                            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(collectorItem);
                            if (!leftovers.isEmpty()) {
                                leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), item));
                            }
                        } else {
                            plugin.getLogger().warning("Failed to create Chunk Collector item to give to " + player.getName());
                        }
                    } else {
                        // If not giving directly, drop the item manually at the block location.
                        ItemStack collectorItemToDrop = itemManager.getChunkCollectorItem(1);
                        // If no collector item can be made, a plain stack of the configured
                        // material is dropped in its place.
                        if (collectorItemToDrop != null) {
                            loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), collectorItemToDrop);
                        } else {
                            loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), new ItemStack(ConfigManager.getChunkHopperMaterial()));
                        }
                    }
                } else {
                    // In creative mode, we just prevent the drop, but items don't go to inventory.
                    event.setDropItems(false);
                }
            } else if (ConfigManager.isDebugMode()) {
                // Removal failed, so nothing is given or dropped here; the failure is logged only
                // in debug mode.
                plugin.getLogger().warning("Block at " + locToString(block.getLocation()) + " was an active UCC, but removeHopper() failed.");
            }
        }
    }
    /**
     * MONITOR runs after the HIGHEST handler has given the item. With no ignoreCancelled, it also
     * takes out a count saved at LOWEST even when the break was cancelled in between.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreakMonitor(BlockBreakEvent event) {
        if (!ConfigManager.isGiveHopperDirectlyOnBreak()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // If no pre-count exists (e.g. breaking vanilla hoppers), stop.
        if (!preBreakVanillaHopperCounts.containsKey(uuid)) return;

        // Pop the allowed count from the map
        int startCount = preBreakVanillaHopperCounts.remove(uuid);

        // Immediate check
        sanitizeInventory(player, startCount);

        // Delayed check on the next tick
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The trim is repeated one tick later with the same allowance to catch plain hoppers
            // reaching the inventory after the event returns. It is skipped if the player has gone
            // offline.
            if (player.isOnline()) {
                sanitizeInventory(player, startCount);
            }
        });
    }

    /**
     * Adds up the amounts of every stack of the configured material that is not recognised as the
     * collector item; stacks of 64 and 3 give 67.
     */
    private int countVanillaHoppers(Player player) {
        int count = 0;
        Material hopperMat = ConfigManager.getChunkHopperMaterial();
        for (ItemStack is : player.getInventory().getContents()) {
            if (is != null && is.getType() == hopperMat && !itemManager.isChunkCollectorItem(is)) {
                count += is.getAmount();
            }
        }
        return count;
    }

    /**
     * Removes plain hoppers above the allowed count, from the first slot onward; an equal or lower
     * count leaves the inventory as it is. Example: allowed 10, current 12 gives toRemove 2. A
     * stack of 1 is cleared, then a stack of 5 drops to 4, and the loop stops.
     */
    private void sanitizeInventory(Player player, int allowedStartCount) {
        int currentCount = countVanillaHoppers(player);

        // If they now have MORE vanilla hoppers than before the break, remove the surplus.
        if (currentCount > allowedStartCount) {
            int toRemove = currentCount - allowedStartCount;
            int removedSoFar = 0;
            ItemStack[] contents = player.getInventory().getContents();
            Material hopperMat = ConfigManager.getChunkHopperMaterial();

            for (int i = 0; i < contents.length; i++) {
                ItemStack is = contents[i];
                if (is != null && is.getType() == hopperMat && !itemManager.isChunkCollectorItem(is)) {
                    int amount = is.getAmount();
                    // Capping at the surplus still left keeps later stacks from being touched once
                    // enough has been removed.
                    int canRemove = Math.min(amount, toRemove - removedSoFar);

                    if (canRemove > 0) {
                        // A stack that would reach zero is cleared from the slot rather than kept
                        // with an amount of 0.
                        if (amount - canRemove <= 0) {
                            player.getInventory().setItem(i, null);
                        } else {
                            is.setAmount(amount - canRemove);
                            player.getInventory().setItem(i, is);
                        }
                        removedSoFar += canRemove;
                    }

                    if (removedSoFar >= toRemove) break;
                }
            }
            // Resends the inventory so the client shows the trimmed stacks.
            player.updateInventory(); // Sync with client
            if (ConfigManager.isDebugMode() && removedSoFar > 0) {
                plugin.getLogger().info("Anti-Dupe: Cleaned " + removedSoFar + " fake vanilla hopper(s) from " + player.getName());
            }
        }
    }

    /**
     * Used only in log messages. It gives "world(x,y,z)", or "null" when the location or its world
     * is missing.
     */
    private String locToString(Location loc) {
        if (loc == null || loc.getWorld() == null) return "null";
        return loc.getWorld().getName() + "(" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + ")";
    }
}
