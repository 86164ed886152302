// Stand-in for the Bukkit API (org.bukkit.command.PluginIdentifiableCommand), for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
