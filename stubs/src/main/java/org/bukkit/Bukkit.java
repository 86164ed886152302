// Stand-in for the Bukkit API (org.bukkit.Bukkit): the static door to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** The stand-in sets a new server at each start, so tests can stop and start one in the same process. */
    public static void setServer(Server server) {
        // Unlike Bukkit, which refuses to replace a server once one is set, this stub overwrites
        // it without a check.
        Bukkit.server = server;
    }

    public static Logger getLogger() {
        // Falls back to a logger named Minecraft when no server is set, where Bukkit would fail on
        // the missing server.
        return server == null ? Logger.getLogger("Minecraft") : server.getLogger();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    @Deprecated
    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static PluginCommand getPluginCommand(String name) {
        return server.getPluginCommand(name);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return server.createPlayerProfile(uniqueId, name);
    }

    public static PlayerProfile createPlayerProfile(UUID uniqueId) {
        return server.createPlayerProfile(uniqueId, null);
    }
}
