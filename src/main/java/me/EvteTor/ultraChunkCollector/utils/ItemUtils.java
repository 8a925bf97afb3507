package me.EvteTor.ultraChunkCollector.utils;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;

/**
 * A utility class for item-related operations, such as identifying common mob drops.
 */
public class ItemUtils {

    // A set of common materials that are typically dropped by passive and hostile mobs.
    private static final Set<Material> COMMON_MOB_DROP_MATERIALS = EnumSet.of(
            // Hostile Mob Drops
            Material.ROTTEN_FLESH, Material.BONE, Material.ARROW, Material.SPIDER_EYE,
            Material.GUNPOWDER, Material.STRING, Material.ENDER_PEARL, Material.BLAZE_ROD,
            Material.GHAST_TEAR, Material.MAGMA_CREAM, Material.SLIME_BALL,

            // Passive Mob Drops
            Material.LEATHER, Material.BEEF, Material.PORKCHOP, Material.CHICKEN,
            Material.RABBIT_FOOT, Material.RABBIT_HIDE, Material.MUTTON, Material.FEATHER,
            Material.INK_SAC, Material.BLACK_DYE, Material.BLUE_DYE, Material.BROWN_DYE,
            Material.CYAN_DYE, Material.GRAY_DYE, Material.GREEN_DYE, Material.LIGHT_BLUE_DYE,
            Material.LIGHT_GRAY_DYE, Material.LIME_DYE, Material.MAGENTA_DYE, Material.ORANGE_DYE,
            Material.PINK_DYE, Material.PURPLE_DYE, Material.RED_DYE, Material.WHITE_DYE,
            Material.YELLOW_DYE,

            // Other Common Drops
            Material.WITHER_SKELETON_SKULL,
            Material.IRON_INGOT, Material.GOLD_NUGGET, Material.GOLD_INGOT, Material.CARROT, Material.POTATO, Material.POISONOUS_POTATO,
            Material.GLASS_BOTTLE, Material.GLOWSTONE_DUST, Material.REDSTONE, Material.SUGAR, Material.PHANTOM_MEMBRANE,
            Material.NAUTILUS_SHELL, Material.PUFFERFISH, Material.SALMON, Material.COD, Material.TROPICAL_FISH
    );

    /**
     * Checks if a given material is a commonly dropped item from a standard Minecraft mob.
     *
     * @param material The material to check.
     * @return true if the material is a common mob drop, false otherwise.
     */
    public static boolean isCommonMobDropMaterial(Material material) {
        // Matching is by Material alone, ignoring amount and item meta. The set also holds items
        // such as dyes, ingots and fish, so a true result is not limited to mob-only drops. The
        // set is never modified after class initialisation, so concurrent reads need no
        // synchronization.
        return COMMON_MOB_DROP_MATERIALS.contains(material);
    }
}
