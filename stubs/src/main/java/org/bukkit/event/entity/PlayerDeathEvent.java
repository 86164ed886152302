// Stand-in for the Bukkit API (org.bukkit.event.entity.PlayerDeathEvent), fired by the stand-in server when a player dies.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * No drops, death message or keep-inventory flag, unlike Bukkit's death event.
 */
public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
