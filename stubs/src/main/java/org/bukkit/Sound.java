// Stand-in for the Bukkit API (org.bukkit.Sound): a handful of sound names, for building and running the plug-in without a Minecraft server.
package org.bukkit;

/**
 * Bukkit defines many more sounds.
 */
public enum Sound {
    BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_HAT,
    BLOCK_BREWING_STAND_BREW, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO,
    ENTITY_VILLAGER_YES, ENTITY_ENDERMAN_TELEPORT, ITEM_BOTTLE_FILL, UI_BUTTON_CLICK
}
