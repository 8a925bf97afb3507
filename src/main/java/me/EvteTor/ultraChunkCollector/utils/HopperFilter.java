package me.EvteTor.ultraChunkCollector.utils;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Representa el filtro de un hopper, conteniendo el modo de operación y la lista de ítems.
 */
public record HopperFilter(HopperFilter.FilterMode mode, List<ItemStack> items) {

    /**
     * Decides whether the items list is matched as a whitelist or a blacklist.
     */
    public enum FilterMode {
        WHITELIST,
        BLACKLIST
    }
}
