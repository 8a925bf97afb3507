// Stand-in for the Paper API (org.bukkit.Particle): the particles the plug-in and its config.yml use.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, END_ROD, LARGE_SMOKE
}
