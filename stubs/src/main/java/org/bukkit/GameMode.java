// Stand-in for the Bukkit API (org.bukkit.GameMode), for building and running the plug-in without a Minecraft server.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
