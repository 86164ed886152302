// Stand-in for the Bukkit API (org.bukkit.command.CommandSender), for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
