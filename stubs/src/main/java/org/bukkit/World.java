// Stand-in for the Bukkit API (org.bukkit.World): a world known by its name, for running the plug-in without a Minecraft server.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
