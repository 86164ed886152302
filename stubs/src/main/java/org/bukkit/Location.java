// Stand-in for the Bukkit API (org.bukkit.Location), for running the plug-in without a Minecraft server.
package org.bukkit;

public class Location {
    private final World world;

    /** The stand-in keeps only the world; nothing here needs the coordinates. */
    public Location(World world, double x, double y, double z) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
