// Stand-in for the Bukkit API (org.bukkit.entity.Entity), for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    String getName();

    World getWorld();

    Location getLocation();
}
