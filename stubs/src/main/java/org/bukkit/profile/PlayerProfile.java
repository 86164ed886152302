// Stand-in for the Bukkit API (org.bukkit.profile.PlayerProfile), for running the plug-in without a Minecraft server.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID uniqueId;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Profile name must not be blank when the unique id is null");
        }
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public PlayerTextures getTextures() {
        return textures;
    }

    /**
     * This stub stores the given object itself, where Bukkit copies the textures; in both, null
     * leaves the profile with empty textures.
     */
    public void setTextures(PlayerTextures textures) {
        this.textures = textures == null ? new PlayerTextures() : textures;
    }
}
