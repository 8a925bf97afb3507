// Stand-in for the Paper API (org.bukkit.Material): only the constants that the plug-in, its config.yml and the runs use.
package org.bukkit;

public enum Material {
    AIR, HOPPER, CHEST, DIAMOND_BLOCK, LAVA, DIRT, STONE, COBBLESTONE, DIAMOND,
    GRAY_STAINED_GLASS_PANE, WHITE_WOOL, BLACK_WOOL,
    ROTTEN_FLESH, BONE, ARROW, SPIDER_EYE, GUNPOWDER, STRING, ENDER_PEARL(16), BLAZE_ROD,
    GHAST_TEAR, MAGMA_CREAM, SLIME_BALL,
    LEATHER, BEEF, PORKCHOP, CHICKEN, RABBIT_FOOT, RABBIT_HIDE, MUTTON, FEATHER,
    INK_SAC, BLACK_DYE, BLUE_DYE, BROWN_DYE, CYAN_DYE, GRAY_DYE, GREEN_DYE, LIGHT_BLUE_DYE,
    LIGHT_GRAY_DYE, LIME_DYE, MAGENTA_DYE, ORANGE_DYE, PINK_DYE, PURPLE_DYE, RED_DYE, WHITE_DYE,
    YELLOW_DYE, WITHER_SKELETON_SKULL,
    IRON_INGOT, GOLD_NUGGET, GOLD_INGOT, CARROT, POTATO, POISONOUS_POTATO,
    GLASS_BOTTLE, GLOWSTONE_DUST, REDSTONE, SUGAR, PHANTOM_MEMBRANE,
    NAUTILUS_SHELL, PUFFERFISH, SALMON, COD, TROPICAL_FISH;

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
