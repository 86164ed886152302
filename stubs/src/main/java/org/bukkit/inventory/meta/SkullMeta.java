// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta): a player head's owner and profile, for running the plug-in without a Minecraft server.
package org.bukkit.inventory.meta;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;
    private PlayerProfile profile;

    public boolean hasOwner() {
        return owningPlayer != null || profile != null;
    }

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        this.profile = owner == null ? null : new PlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    @Deprecated
    public String getOwner() {
        return owningPlayer == null ? null : owningPlayer.getName();
    }

    @Deprecated
    public boolean setOwner(String owner) {
        return setOwningPlayer(owner == null ? null : Bukkit.getOfflinePlayer(owner));
    }

    public PlayerProfile getOwnerProfile() {
        return profile;
    }

    /**
     * The owning player stays as it was, so getOwningPlayer ignores this profile, while Bukkit
     * derives the owner from it.
     */
    public void setOwnerProfile(PlayerProfile profile) {
        this.profile = profile;
    }
}
