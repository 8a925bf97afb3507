/*
 * Plug-in entry point: on enable it builds the shared managers in a fixed order, registers the
 * listeners, the filter GUI and the command, and starts a repeating item scanner. The listeners,
 * the command and the task each get this instance and reach the managers through its getters, so
 * every manager exists before any of them is built. The RoseStacker API is looked up only when
 * that plug-in is installed. On disable the hopper manager is asked to save its hoppers.
 */
package me.EvteTor.ultraChunkCollector;

import dev.rosewood.rosestacker.api.RoseStackerAPI;

import me.EvteTor.ultraChunkCollector.commands.UCCCommand;
import me.EvteTor.ultraChunkCollector.listeners.BlockListener;
import me.EvteTor.ultraChunkCollector.listeners.HopperInteractionListener;
import me.EvteTor.ultraChunkCollector.listeners.HopperTransferListener;
import me.EvteTor.ultraChunkCollector.listeners.ItemListener;
import me.EvteTor.ultraChunkCollector.listeners.MobDeathListener;
import me.EvteTor.ultraChunkCollector.managers.ConfigManager;
import me.EvteTor.ultraChunkCollector.managers.FilterGUIManager;
import me.EvteTor.ultraChunkCollector.managers.HopperManager;
import me.EvteTor.ultraChunkCollector.managers.ItemManager;
import me.EvteTor.ultraChunkCollector.managers.LangManager;
import me.EvteTor.ultraChunkCollector.tasks.ItemScannerTask;
import me.EvteTor.ultraChunkCollector.utils.ConfigUpdater;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class UltraChunkCollector extends JavaPlugin {

    private ConfigManager configManager;
    private LangManager langManager;
    private ItemManager itemManager;
    private HopperManager hopperManager;
    private FilterGUIManager filterGUIManager;
    private RoseStackerAPI roseStackerAPI;

    @Override
    public void onEnable() {
        // brings an existing config.yml up to date before anything reads it
        new ConfigUpdater(this).updateConfigs();

        // config errors are reported through the lang manager, so it loads first
        langManager = new LangManager(this);
        langManager.loadLang();
        configManager = new ConfigManager(this);
        configManager.loadConfig();
        itemManager = new ItemManager(this);
        hopperManager = new HopperManager(this);
        // Hoppers are loaded before any listener or the scanner task is registered, so events and
        // scans only begin after the load.
        hopperManager.loadHoppers();
        filterGUIManager = new FilterGUIManager(this);

        PluginManager pluginManager = getServer().getPluginManager();
        // Checking for the plug-in by name first means RoseStackerAPI.getInstance is never called
        // when RoseStacker is absent.
        if (pluginManager.getPlugin("RoseStacker") != null) {
            roseStackerAPI = RoseStackerAPI.getInstance();
            getLogger().info("Hooked into RoseStacker.");
        }

        pluginManager.registerEvents(new BlockListener(this), this);
        pluginManager.registerEvents(new ItemListener(this), this);
        pluginManager.registerEvents(new MobDeathListener(this), this);
        pluginManager.registerEvents(new HopperInteractionListener(this), this);
        pluginManager.registerEvents(new HopperTransferListener(this), this);
        // The filter GUI manager is also a listener, and it is registered as the same instance
        // that getFilterGUIManager returns.
        pluginManager.registerEvents(filterGUIManager, this);
        getCommand("ultrachunkcollector").setExecutor(new UCCCommand(this));

        // The first run waits one full interval and then repeats at that interval, both counted in
        // server ticks, so a value of 20 gives about one scan a second.
        long scanInterval = ConfigManager.getItemScannerIntervalTicks();
        new ItemScannerTask(this).runTaskTimer(this, scanInterval, scanInterval);

        getLogger().info("UltraChunkCollector enabled.");
    }

    @Override
    public void onDisable() {
        // hopperManager stays null if onEnable failed before creating it, and this check keeps
        // shutdown from throwing a NullPointerException.
        if (hopperManager != null) {
            hopperManager.saveHoppers();
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public ItemManager getItemManager() {
        return itemManager;
    }

    public HopperManager getHopperManager() {
        return hopperManager;
    }

    public FilterGUIManager getFilterGUIManager() {
        return filterGUIManager;
    }

    // null when RoseStacker isn't loaded
    public RoseStackerAPI getRoseStackerAPI() {
        return roseStackerAPI;
    }
}
