package me.EvteTor.ultraChunkCollector.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * <p>
 * Manages loading and accessing configuration values from config.yml.
 * </p>
 */
public class ConfigManager {

    private final UltraChunkCollector plugin;
    private File configFile;
    private FileConfiguration config;
    /**
     * All settings are static, so the getters work without an instance but are shared by every
     * ConfigManager. Each loadValues call overwrites them all. Before the first load, objects read
     * as null, numbers as 0 and flags as false.
     */
    private static boolean collectLavaDeathDrops;

    // the different settings you can change in the config.yml file are set up here
    private static Material chunkHopperMaterial;
    private static boolean requireSupportBlock;
    private static Material supportBlockMaterial;
    private static boolean giveHopperDirectlyOnBreak;
    private static List<String> enabledWorlds;
    private static boolean pickupSoundEnabled;
    private static Sound pickupSound;
    private static float pickupSoundVolume;
    private static float pickupSoundPitch;
    private static boolean pickupEffectEnabled;
    private static Particle pickupEffectParticle;
    private static int pickupEffectCount;
    private static double pickupEffectOffsetX;
    private static double pickupEffectOffsetY;
    private static double pickupEffectOffsetZ;
    private static double pickupEffectExtraData;
    private static boolean whitelistMode;
    private static List<Material> filterItems;
    private static String fullHopperBehavior;
    private static long hopperFullMessageCooldown;
    private static int maxHoppersPerPlayer;
    private static int listItemsPerPage;
    private static boolean debugMode;
    private static boolean itemScannerEnabled;
    private static int itemScannerIntervalTicks;
    private static int itemScannerMaxItemsPerScan;
    private static int itemScannerMinItemAgeTicks;
    private static int maxActiveHoppersPerChunk;
    private static boolean customHopperTransferEnabled;
    private static int customHopperTransferAmount;
    private static int customHopperTransferCooldownTicks;
    private static String hopperLimitMode;
    private static int fixedLimitAmount;
    private static int permissionLimitDefault;


    /**
     * Constructor for ConfigManager.
     *
     * @param plugin The main plugin instance.
     */
    public ConfigManager(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * Loads the configuration from the config.yml file.
     * If the file doesn't exist, it will be created from the defaults in the JAR.
     * Any missing options from the loaded config will be added from defaults and saved back to the file.
     * Then, the configuration values are loaded into static fields.
     */
    public void loadConfig() {
        if (!configFile.exists()) {
            // Passing false means an existing file is never overwritten; this runs only when the
            // file is absent.
            plugin.saveResource("config.yml", false);
        }

        this.config = YamlConfiguration.loadConfiguration(configFile);

        // checks for missing options from jar and add them to the loaded config
        config.options().copyDefaults(true);

        // save the updated config back to the file if defaults were added
        try {
            // The file is written on every load, even when nothing changed. A write failure is
            // only logged, and loading continues from the values already read.
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }

        // loads all the config options into the plugin
        loadValues();
    }

    /**
     * Reloads the configuration from the config.yml file.
     * This should be called when the configuration file is changed while the plugin is running.
     */
    public void reloadConfig() {
        // Unlike loadConfig, copyDefaults is not enabled and nothing is written back, so keys
        // missing from the file use the fallbacks in loadValues.
        if (!configFile.exists()) {
            // If the file doesn't exist for some reason, save it again.
            plugin.saveResource("config.yml", false);
        }
        // reload the config from the file, ignoring jar defaults this time.
        this.config = YamlConfiguration.loadConfiguration(configFile);
        // reload the static values from the newly loaded config
        loadValues();
        plugin.getLogger().info("Configuration reloaded.");
    }

    /**
     * Loads configuration values from the config.yml into static fields.
     * Missing options fall back to built-in default values.
     */
    private void loadValues() {
        // Load general hopper settings
        maxActiveHoppersPerChunk = config.getInt("maxActiveHoppersPerChunk", 1);

        // Load material for chunk hopper, with fallback to HOPPER
        String materialName = config.getString("chunkHopperMaterial", "HOPPER");
        try {
            // Upper-casing lets the file use lower case, e.g. "hopper" becomes HOPPER. Any unknown
            // name is reported and replaced by HOPPER rather than aborting the load.
            chunkHopperMaterial = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // This path calls plugin.getLangManager(), so a usable LangManager must exist whenever
            // loadValues meets an invalid name.
            plugin.getLangManager().sendConfigErrorMessage("chunkHopperMaterial", materialName, "HOPPER");
            chunkHopperMaterial = Material.HOPPER;
        }

        // Load support block settings
        requireSupportBlock = config.getBoolean("requireSupportBlock", true);
        String supportMaterialName = config.getString("supportBlockMaterial", "DIAMOND_BLOCK");
        try {
            supportBlockMaterial = Material.valueOf(supportMaterialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLangManager().sendConfigErrorMessage("supportBlockMaterial", supportMaterialName, "DIAMOND_BLOCK");
            supportBlockMaterial = Material.DIAMOND_BLOCK;
        }

        // Load on-break behavior setting
        giveHopperDirectlyOnBreak = config.getBoolean("giveHopperDirectlyOnBreak", false);

        // Load other general settings
        enabledWorlds = config.getStringList("enabledWorlds");

        // Load pickup sound settings
        pickupSoundEnabled = config.getBoolean("pickupSound.enabled", true);
        String soundName = config.getString("pickupSound.sound", "ENTITY_ITEM_PICKUP");
        try {
            pickupSound = Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Only the flag is turned off. pickupSound keeps its previous value, which is still
            // null if the first load had an invalid name. Because the flag is read from the file
            // just above, a later reload with a valid name switches sound back on.
            plugin.getLangManager().sendConfigErrorMessage("pickupSound.sound", soundName, "Sound disabled");
            pickupSoundEnabled = false;
        }

        // Load per-player hopper limit settings
        hopperLimitMode = config.getString("playerHopperLimit.mode", "FIXED").toUpperCase();
        // The comparison happens after upper-casing, so "permission" is accepted. Anything other
        // than FIXED or PERMISSION is logged and replaced, so getHopperLimitMode only ever returns
        // one of those two strings.
        if (!hopperLimitMode.equals("FIXED") && !hopperLimitMode.equals("PERMISSION")) {
            plugin.getLogger().warning("Invalid playerHopperLimit.mode value: " + hopperLimitMode + ". Defaulting to FIXED.");
            hopperLimitMode = "FIXED";
        }
        fixedLimitAmount = config.getInt("playerHopperLimit.fixedAmount", 5);
        permissionLimitDefault = config.getInt("playerHopperLimit.permissionDefault", 1);

        collectLavaDeathDrops = config.getBoolean("features.collectLavaDeathDrops", true);

        // Load additional sound settings
        pickupSoundVolume = (float) config.getDouble("pickupSound.volume", 0.5);
        pickupSoundPitch = (float) config.getDouble("pickupSound.pitch", 1.2);

        // Load pickup effect settings
        pickupEffectEnabled = config.getBoolean("pickupEffect.enabled", true);
        String particleName = config.getString("pickupEffect.particle", "VILLAGER_HAPPY"); // Use string
        try {
            pickupEffectParticle = Particle.valueOf(particleName.toUpperCase()); // Parse string to enum
        } catch (IllegalArgumentException e) {
            plugin.getLangManager().sendConfigErrorMessage("pickupEffect.particle", particleName, "Particle effect disabled");
            // As with the sound, pickupEffectParticle keeps its previous value, possibly null,
            // while the flag read above is forced off. A reload with a valid name turns it back
            // on.
            pickupEffectEnabled = false;
        }
        pickupEffectCount = config.getInt("pickupEffect.count", 5);
        pickupEffectOffsetX = config.getDouble("pickupEffect.offsetX", 0.3);
        pickupEffectOffsetY = config.getDouble("pickupEffect.offsetY", 0.3);
        pickupEffectOffsetZ = config.getDouble("pickupEffect.offsetZ", 0.3);
        pickupEffectExtraData = config.getDouble("pickupEffect.extraData", 0.0);

        // Load whitelist/blacklist mode and items
        whitelistMode = config.getBoolean("whitelistMode", false);
        List<String> itemNames = config.getStringList("filterItems");
        // A fresh list is built on every load, so a reload drops entries removed from the file
        // instead of accumulating them. An absent key gives an empty list. Names that match no
        // Material are reported and skipped, so the result can be shorter than the configured
        // list.
        filterItems = new ArrayList<>();
        for (String itemName : itemNames) {
            try {
                filterItems.add(Material.valueOf(itemName.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLangManager().sendConfigErrorMessage("filterItems", itemName, "Item ignored");
            }
        }

        // Load hopper behavior when full
        fullHopperBehavior = config.getString("fullHopperBehavior", "DROP").toUpperCase();
        // Same rule as the limit mode: getFullHopperBehavior only ever returns DROP or VOID.
        if (!fullHopperBehavior.equals("DROP") && !fullHopperBehavior.equals("VOID")) {
            plugin.getLogger().warning("Invalid fullHopperBehavior value: " + fullHopperBehavior + ". Defaulting to DROP.");
            fullHopperBehavior = "DROP";
        }

        hopperFullMessageCooldown = config.getLong("hopperFullMessageCooldown", 5000L);

        // Load max hoppers per player and list command settings
        maxHoppersPerPlayer = config.getInt("maxHoppersPerPlayer", 5);
        listItemsPerPage = config.getInt("listCommand.itemsPerPage", 10);

        // Load debug mode setting
        debugMode = config.getBoolean("debugMode", false);

        // Load item scanner settings
        itemScannerEnabled = config.getBoolean("itemScanner.enabled", true);
        itemScannerIntervalTicks = config.getInt("itemScanner.scanIntervalTicks", 10);
        itemScannerMaxItemsPerScan = config.getInt("itemScanner.maxItemsPerChunkPerScan", 64);
        itemScannerMinItemAgeTicks = config.getInt("itemScanner.minItemAgeTicksForScan", 40);
        customHopperTransferEnabled = config.getBoolean("hopperCustomTransfer.enabled", true);
        customHopperTransferAmount = config.getInt("hopperCustomTransfer.amount", 8);
        customHopperTransferCooldownTicks = config.getInt("hopperCustomTransfer.cooldownTicks", 8);
    }

    // Static getters for configuration values to allow easy access without parameter passing.

    public static Material getChunkHopperMaterial() {
        return chunkHopperMaterial;
    }

    public static boolean isRequireSupportBlock() {
        return requireSupportBlock;
    }

    public static Material getSupportBlockMaterial() {
        return supportBlockMaterial;
    }

    public static boolean isGiveHopperDirectlyOnBreak() {
        return giveHopperDirectlyOnBreak;
    }

    /**
     * This returns the list held in the static field itself, so changes made through it persist
     * until the next load replaces it.
     */
    public static List<String> getEnabledWorlds() {
        return enabledWorlds;
    }

    public static boolean isPickupSoundEnabled() {
        return pickupSoundEnabled;
    }

    public static Sound getPickupSound() {
        return pickupSound;
    }

    public static float getPickupSoundVolume() {
        return pickupSoundVolume;
    }

    public static float getPickupSoundPitch() {
        return pickupSoundPitch;
    }

    public static boolean isPickupEffectEnabled() {
        return pickupEffectEnabled;
    }

    public static Particle getPickupEffectParticle() {
        return pickupEffectParticle;
    }

    public static int getPickupEffectCount() {
        return pickupEffectCount;
    }

    public static double getPickupEffectOffsetX() {
        return pickupEffectOffsetX;
    }

    public static double getPickupEffectOffsetY() {
        return pickupEffectOffsetY;
    }

    public static double getPickupEffectOffsetZ() {
        return pickupEffectOffsetZ;
    }

    public static double getPickupEffectExtraData() {
        return pickupEffectExtraData;
    }

    public static boolean isWhitelistMode() {
        return whitelistMode;
    }

    /**
     * As with enabledWorlds, the live list is returned; a reload replaces it rather than clearing
     * it.
     */
    public static List<Material> getFilterItems() {
        return filterItems;
    }

    public static String getFullHopperBehavior() {
        return fullHopperBehavior;
    }

    public static long getHopperFullMessageCooldown() {
        return hopperFullMessageCooldown;
    }

    public static int getMaxHoppersPerPlayer() {
        return maxHoppersPerPlayer;
    }

    public static int getListItemsPerPage() {
        return listItemsPerPage;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isItemScannerEnabled() {
        return itemScannerEnabled;
    }

    public static int getItemScannerIntervalTicks() {
        // Only the returned value is clamped and the stored field keeps what the file says, e.g. 0
        // or -20 is returned as 1, so the scan interval is never zero.
        return Math.max(1, itemScannerIntervalTicks); // Ensure it's at least 1
    }

    public static int getItemScannerMaxItemsPerScan() {
        return itemScannerMaxItemsPerScan;
    }

    public static int getItemScannerMinItemAgeTicks() {
        // A negative age from the file is returned as 0, e.g. -5 becomes 0.
        return Math.max(0, itemScannerMinItemAgeTicks);
    }

    public static int getMaxActiveHoppersPerChunk() {
        return maxActiveHoppersPerChunk;
    }

    public static boolean isCustomHopperTransferEnabled() {
        return customHopperTransferEnabled;
    }

    public static int getCustomHopperTransferAmount() {
        // As with the scan interval, e.g. 0 or -3 is returned as 1 while the stored field is left
        // unchanged.
        return Math.max(1, customHopperTransferAmount); // Ensure amount is at least 1
    }

    public static int getCustomHopperTransferCooldownTicks() {
        return Math.max(1, customHopperTransferCooldownTicks); // Ensure cooldown is at least 1 tick
    }

    public static String getHopperLimitMode() {
        return hopperLimitMode;
    }

    public static int getPermissionLimitDefault() {
        return permissionLimitDefault;
    }

    public static int getFixedLimitAmount() {
        return fixedLimitAmount;
    }

    public static boolean isCollectLavaDeathDropsEnabled() {
        return collectLavaDeathDrops;
    }
}
