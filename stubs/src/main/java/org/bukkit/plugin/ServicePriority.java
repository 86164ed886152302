// Stand-in for the Bukkit API (org.bukkit.plugin.ServicePriority), for running the plug-in without a Minecraft server.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
