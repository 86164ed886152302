// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): a player's own 36 slots, for running the plug-in without a Minecraft server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity owner) {
        super(owner, 36, "Inventory");
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }
}
