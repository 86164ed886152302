// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerJoinEvent), fired by the stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * No join message, unlike Bukkit's.
     */
    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
