// Stand-in for the Bukkit API (org.bukkit.event.Listener), for building and running the plug-in without a Minecraft server.
package org.bukkit.event;

public interface Listener {
}
