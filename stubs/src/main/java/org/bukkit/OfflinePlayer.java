// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer), for building and running the plug-in without a Minecraft server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
