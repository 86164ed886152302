// Stand-in for the Bukkit API (org.bukkit.command.TabCompleter), for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
