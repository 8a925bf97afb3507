// Stand-in for the Paper API (org.bukkit.Server): the members the plug-in reaches through Bukkit and JavaPlugin.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    World getWorld(String name);
}
