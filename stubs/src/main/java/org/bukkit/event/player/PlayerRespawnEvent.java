// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerRespawnEvent), fired by the stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    /**
     * No respawn location, unlike Bukkit's.
     */
    public PlayerRespawnEvent(Player who) {
        super(who);
    }
}
