// Stand-in for the Paper API (org.bukkit.Sound): the sounds the plug-in and its config.yml use.
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_PICKUP, BLOCK_BEACON_ACTIVATE, BLOCK_BEACON_DEACTIVATE, UI_BUTTON_CLICK
}
