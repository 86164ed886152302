// Stand-in for the Bukkit API (org.bukkit.profile.PlayerTextures): a profile's skin address, for running the plug-in without a Minecraft server.
package org.bukkit.profile;

import java.net.URL;

/**
 * An interface in Bukkit, which also holds a cape and a skin model.
 */
public class PlayerTextures {
    private URL skin;

    public URL getSkin() {
        return skin;
    }

    public void setSkin(URL skinUrl) {
        this.skin = skinUrl;
    }

    public boolean isEmpty() {
        return skin == null;
    }
}
