// Stand-in for the Bukkit API (org.bukkit.plugin.IllegalPluginAccessException): a disabled plug-in tried to use the server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
