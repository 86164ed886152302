// Stand-in for the Bukkit API (org.bukkit.Material): the materials the plug-in and its bundled config use, for building and running it without a Minecraft server.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), WATER(false), LAVA(false), FIRE(false),
    STONE, CHEST, ENDER_CHEST, BARRIER, BOOK, CLOCK, COMPASS, ARROW, SPECTRAL_ARROW, PAPER, EMERALD, DIAMOND, GOLD_INGOT,
    NETHER_STAR, BEACON, POTION, SPLASH_POTION, GLASS_BOTTLE, MILK_BUCKET, BREAD, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE,
    SUGAR, FEATHER, RABBIT_FOOT, BLAZE_POWDER, GHAST_TEAR, MAGMA_CREAM, GLISTERING_MELON_SLICE, GOLDEN_CARROT, PUFFERFISH,
    TURTLE_HELMET, PHANTOM_MEMBRANE, IRON_SWORD, DIAMOND_SWORD, DIAMOND_PICKAXE, GOLDEN_PICKAXE, SHIELD, TOTEM_OF_UNDYING,
    EXPERIENCE_BOTTLE, PLAYER_HEAD,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    MAGENTA_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    ORANGE_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    /** False for blocks that have no item form, such as WATER. */
    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Reads "minecraft:name", any case, spaces as underscores; anything that is not a word character is dropped. */
    public static Material matchMaterial(String name) {
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
