// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder), for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
