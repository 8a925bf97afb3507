// Stand-in for the Paper API (org.bukkit.entity.Player).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {

    boolean isOnline();

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void updateInventory();
}
