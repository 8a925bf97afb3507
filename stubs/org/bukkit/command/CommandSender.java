// Stand-in for the Paper API (org.bukkit.command.CommandSender): adventure's real Audience with Bukkit's string messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    void sendMessage(String message);

    String getName();
}
