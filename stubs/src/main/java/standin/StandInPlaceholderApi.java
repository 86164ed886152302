// Stand-in for the PlaceholderAPI plug-in: while it is enabled, expansions register with me.clip.placeholderapi.PlaceholderAPI.
package standin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlaceholderApi extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.reload(true);
    }
}
