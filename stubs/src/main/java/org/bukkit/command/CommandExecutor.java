// Stand-in for the Bukkit API (org.bukkit.command.CommandExecutor), for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
