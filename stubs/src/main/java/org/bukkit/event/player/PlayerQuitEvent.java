// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent), fired by the stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * No quit message, unlike Bukkit's.
     */
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
