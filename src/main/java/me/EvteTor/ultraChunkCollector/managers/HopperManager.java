/*
 * Tracks which hopper blocks act as Chunk Collectors and mirrors them to hoppers.yml. Four maps
 * share one key, built by toKey from world and block coordinates, and hold each collector's
 * location, its owner UUID, an optional item filter and the time of its last full message.
 * addHopper checks the chunk and player limits before it records a collector, and addHopper,
 * removeHopper and setHopperFilter each rewrite the whole file at once. loadHoppers fills the maps
 * before they are used, and it keeps the entries of worlds that aren't loaded so saveHoppers can
 * write them back. The lookups scan hopperLocations in the order entries were added.
 */
package me.EvteTor.ultraChunkCollector.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.utils.HopperFilter;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Hopper;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * <p>
 * Keeps the active Chunk Collectors, their owners and filters, and saves them to hoppers.yml.
 * </p>
 */
public class HopperManager {

    /**
     * Prefix of the permission nodes read in PERMISSION limit mode; the remainder of the node has
     * to parse as an int, as in ultrachunkcollector.limit.5.
     */
    private static final String LIMIT_PERMISSION = "ultrachunkcollector.limit.";

    private final UltraChunkCollector plugin;
    private final LangManager langManager;
    /**
     * Read by loadHoppers and overwritten in full by every saveHoppers call.
     */
    private final File hoppersFile;

    // keyed by world and block coordinates, in the order placed
    private final Map<String, Location> hopperLocations = new LinkedHashMap<>();
    /**
     * Holds the owner under the same key as hopperLocations; saveHoppers expects an owner for
     * every location it writes.
     */
    private final Map<String, UUID> hopperOwners = new HashMap<>();
    /**
     * Holds entries only for collectors that have a filter; a missing entry lets every item
     * through in isItemAllowedByHopper.
     */
    private final Map<String, HopperFilter> hopperFilters = new HashMap<>();
    /**
     * Holds milliseconds from System.currentTimeMillis, kept only in memory; the entry is dropped
     * when its collector is removed.
     */
    private final Map<String, Long> lastFullMessages = new HashMap<>();
    // entries of worlds not loaded at the start, written back as they were
    private final List<ConfigurationSection> unloadedHoppers = new ArrayList<>();

    /**
     * The LangManager is fetched once here, so it has to exist before this manager is built;
     * nothing is read from disk until loadHoppers.
     */
    public HopperManager(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.langManager = plugin.getLangManager();
        this.hoppersFile = new File(plugin.getDataFolder(), "hoppers.yml");
    }

    /**
     * Worlds are matched by name only.
     */
    public boolean isWorldEnabled(World world) {
        return ConfigManager.getEnabledWorlds().contains(world.getName());
    }

    /**
     * The chunk limit is checked before the player limit, so a player at both limits sees only the
     * chunk message; with a chunk limit of 1 and one collector already in the chunk, 1 >= 1
     * refuses the placement. A refusal leaves the maps and the file unchanged. An accepted
     * placement stores a clone, so the caller's Location object can change without moving the
     * stored value, and it is saved at once.
     */
    public boolean addHopper(Location location, Player player) {
        int chunkLimit = ConfigManager.getMaxActiveHoppersPerChunk();
        if (getHopperLocationsInChunk(location.getChunk()).size() >= chunkLimit) {
            langManager.sendMessage(player, "chunkLimitReached", LangManager.placeholders("limit", String.valueOf(chunkLimit)));
            return false;
        }
        int playerLimit = getPlayerHopperLimit(player);
        if (getHoppersOwnedBy(player.getUniqueId()).size() >= playerLimit) {
            langManager.sendMessage(player, "playerLimitReached", LangManager.placeholders("limit", String.valueOf(playerLimit)));
            return false;
        }
        // A second placement on an already registered block replaces its owner and keeps its
        // filter.
        String key = toKey(location);
        hopperLocations.put(key, location.clone());
        hopperOwners.put(key, player.getUniqueId());
        saveHoppers();
        return true;
    }

    public boolean removeHopper(Location location, Player player) {
        String key = toKey(location);
        // A block that isn't registered returns false without a save; otherwise all four maps drop
        // the key, so no old filter or cooldown carries over to a later collector on the same
        // block.
        if (hopperLocations.remove(key) == null) {
            return false;
        }
        hopperOwners.remove(key);
        hopperFilters.remove(key);
        lastFullMessages.remove(key);
        saveHoppers();
        return true;
    }

    // FIXED gives everyone fixedAmount; PERMISSION the highest ultrachunkcollector.limit.N the player holds
    private int getPlayerHopperLimit(Player player) {
        if (!ConfigManager.getHopperLimitMode().equals("PERMISSION")) {
            return ConfigManager.getFixedLimitAmount();
        }
        // Starts below any valid limit, so holding no numeric node falls back to
        // permissionLimitDefault; a granted node ending in 0 gives 0, and owned.size() >= 0 then
        // refuses every placement.
        int limit = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Lower-cased so nodes granted in capitals still match the prefix; info.getValue()
            // skips nodes set to false.
            String permission = info.getPermission().toLowerCase();
            if (info.getValue() && permission.startsWith(LIMIT_PERMISSION)) {
                try {
                    // Keeps the highest number, so holding limit.2 and limit.3 gives 3.
                    limit = Math.max(limit, Integer.parseInt(permission.substring(LIMIT_PERMISSION.length())));
                } catch (NumberFormatException ignored) {
                    // not a number, such as ultrachunkcollector.limit.*
                }
            }
        }
        return limit >= 0 ? limit : ConfigManager.getPermissionLimitDefault();
    }

    public boolean isChunkHopper(Location location) {
        return hopperLocations.containsKey(toKey(location));
    }

    public UUID getOwnerForLocation(Location location) {
        return hopperOwners.get(toKey(location));
    }

    /**
     * Linear scan in placement order; owner.equals skips a location with no owner entry instead of
     * failing on it.
     */
    public List<Location> getHoppersOwnedBy(UUID owner) {
        List<Location> owned = new ArrayList<>();
        hopperLocations.forEach((key, location) -> {
            if (owner.equals(hopperOwners.get(key))) {
                owned.add(location);
            }
        });
        return owned;
    }

    /**
     * A block belongs to chunk (cx, cz) when its x and z shifted right by 4 match; the arithmetic
     * shift floors, so x = -1 gives chunk -1 and x = 15 gives chunk 0.
     */
    public List<Location> getHopperLocationsInChunk(Chunk chunk) {
        List<Location> inChunk = new ArrayList<>();
        for (Location location : hopperLocations.values()) {
            if (location.getWorld().getName().equals(chunk.getWorld().getName())
                    && location.getBlockX() >> 4 == chunk.getX() && location.getBlockZ() >> 4 == chunk.getZ()) {
                inChunk.add(location);
            }
        }
        return inChunk;
    }

    // the collector's hopper state, or null when the block is no longer a hopper
    public Hopper getHopperByLocation(Location location) {
        return location.getBlock().getState() instanceof Hopper hopper ? hopper : null;
    }

    /**
     * Adds one key per chunk that holds at least one collector, so two collectors in the same
     * chunk give one key; the LinkedHashSet keeps the order in which each chunk's first collector
     * was added.
     */
    public Set<String> getActiveHopperChunkKeys() {
        Set<String> chunkKeys = new LinkedHashSet<>();
        hopperLocations.values().forEach(location -> chunkKeys.add(toChunkKey(location)));
        return chunkKeys;
    }

    /**
     * Returns the first match in placement order, or null; the key must have the toChunkKey form,
     * such as world,0,0 for block 8,64,8 in world.
     */
    public Location getAnyHopperLocationByChunkKey(String chunkKey) {
        return hopperLocations.values().stream().filter(location -> toChunkKey(location).equals(chunkKey)).findFirst().orElse(null);
    }

    /**
     * Example output: world(8,64,8).
     */
    public String locToStringForDebug(Location location) {
        return location.getWorld().getName() + "(" + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ() + ")";
    }

    /**
     * Allows an item when whitelist mode matches whether its type is listed; with whitelist on and
     * only DIAMOND listed, DIRT gives listed = false, and true == false refuses it.
     */
    public boolean isItemAllowedByGlobalFilter(ItemStack item) {
        boolean listed = ConfigManager.getFilterItems().contains(item.getType());
        return ConfigManager.isWhitelistMode() == listed;
    }

    public boolean isItemAllowedByHopper(ItemStack item, Location location) {
        HopperFilter filter = hopperFilters.get(toKey(location));
        // A missing filter or an empty item list accepts everything, even in WHITELIST mode.
        if (filter == null || filter.items().isEmpty()) {
            return true;
        }
        // Only the material is compared, so names, enchantments and amounts of the filter items
        // make no difference.
        boolean listed = filter.items().stream().anyMatch(filterItem -> filterItem.getType() == item.getType());
        return (filter.mode() == HopperFilter.FilterMode.WHITELIST) == listed;
    }

    public Optional<HopperFilter> getHopperFilter(Location location) {
        return Optional.ofNullable(hopperFilters.get(toKey(location)));
    }

    /**
     * Replaces any earlier filter; saveHoppers writes filters only for keys present in
     * hopperLocations.
     */
    public void setHopperFilter(Location location, HopperFilter filter) {
        hopperFilters.put(toKey(location), filter);
        saveHoppers();
    }

    // tells the online owner that the collector is full, at most once per hopperFullMessageCooldown
    public void notifyHopperOwnerIfFull(Location location, String locStr, String reason) {
        UUID owner = getOwnerForLocation(location);
        Player player = owner == null ? null : Bukkit.getPlayer(owner);
        // An offline or unknown owner gets nothing and no timestamp is stored, so the first full
        // event after they join can still notify them.
        if (player == null || !player.isOnline()) {
            return;
        }
        String key = toKey(location);
        long now = System.currentTimeMillis();
        Long last = lastFullMessages.get(key);
        // With a cooldown of 5000, an event 3000 ms after the last message is dropped, while one
        // at 5000 ms is sent because 5000 < 5000 is false.
        if (last != null && now - last < ConfigManager.getHopperFullMessageCooldown()) {
            return;
        }
        // Only messages that pass the check move the window.
        lastFullMessages.put(key, now);
        langManager.sendMessage(player, "hopperFull", LangManager.placeholders("location", locStr, "reason", reason));
    }

    public void loadHoppers() {
        // With no file yet, an empty one is written and the maps stay empty.
        if (!hoppersFile.exists()) {
            saveHoppers();
            return;
        }
        ConfigurationSection hoppers = YamlConfiguration.loadConfiguration(hoppersFile).getConfigurationSection("hoppers");
        // A file saved with no collectors has no hoppers section, which leaves the maps empty.
        if (hoppers == null) {
            return;
        }
        // Keys are rebuilt with toKey, so the numeric ids in the file don't carry over; an entry
        // whose world isn't loaded is kept as its raw section and left out of the maps.
        for (String id : hoppers.getKeys(false)) {
            ConfigurationSection entry = hoppers.getConfigurationSection(id);
            World world = Bukkit.getWorld(entry.getString("world"));
            if (world == null) {
                plugin.getLogger().warning("Skipping the Chunk Collector in world '" + entry.getString("world") + "': the world isn't loaded.");
                unloadedHoppers.add(entry);
                continue;
            }
            Location location = new Location(world, entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
            String key = toKey(location);
            hopperLocations.put(key, location);
            hopperOwners.put(key, UUID.fromString(entry.getString("owner")));
            // A filter is rebuilt only when filter.mode is present; unknown material names are
            // dropped one by one with a warning, and the rest of the list is kept.
            if (entry.getString("filter.mode") != null) {
                List<ItemStack> items = new ArrayList<>();
                for (String name : entry.getStringList("filter.items")) {
                    try {
                        items.add(new ItemStack(Material.valueOf(name)));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Unknown filter item '" + name + "' in hoppers.yml, ignored.");
                    }
                }
                hopperFilters.put(key, new HopperFilter(HopperFilter.FilterMode.valueOf(entry.getString("filter.mode")), items));
            }
        }
        // The count covers only collectors in loaded worlds, not those held in unloadedHoppers.
        plugin.getLogger().info("Loaded " + hopperLocations.size() + " Chunk Collector(s).");
    }

    /**
     * Builds a fresh document each time and numbers entries 0, 1, 2 in placement order, so ids
     * shift after a removal; collectors in loaded worlds come first, then the kept sections. A
     * failed write is logged at SEVERE and the maps are left as they are.
     */
    public void saveHoppers() {
        YamlConfiguration data = new YamlConfiguration();
        int id = 0;
        for (Map.Entry<String, Location> entry : hopperLocations.entrySet()) {
            String path = "hoppers." + id++;
            Location location = entry.getValue();
            data.set(path + ".world", location.getWorld().getName());
            data.set(path + ".x", location.getBlockX());
            data.set(path + ".y", location.getBlockY());
            data.set(path + ".z", location.getBlockZ());
            data.set(path + ".owner", hopperOwners.get(entry.getKey()).toString());
            HopperFilter filter = hopperFilters.get(entry.getKey());
            if (filter != null) {
                data.set(path + ".filter.mode", filter.mode().name());
                data.set(path + ".filter.items", filter.items().stream().map(item -> item.getType().name()).toList());
            }
        }
        for (ConfigurationSection entry : unloadedHoppers) {
            // The kept section is written whole under a new id, so its world, coordinates, owner
            // and filter pass through unchanged.
            data.set("hoppers." + id++, entry);
        }
        try {
            data.save(hoppersFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save hoppers.yml", e);
        }
    }

    /**
     * One key per world and block, such as world,8,64,8; locations at x 8.2 and 8.9 in the same
     * block give the same key.
     */
    private String toKey(Location location) {
        return location.getWorld().getName() + "," + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * Blocks 8,64,8 and 15,70,0 both give world,0,0.
     */
    private String toChunkKey(Location location) {
        return location.getWorld().getName() + "," + (location.getBlockX() >> 4) + "," + (location.getBlockZ() >> 4);
    }
}
