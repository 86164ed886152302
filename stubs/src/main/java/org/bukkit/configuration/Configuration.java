// Stand-in for the Bukkit configuration API: the root section, which holds the defaults, written on SnakeYAML.
package org.bukkit.configuration;

import org.bukkit.configuration.file.YamlConfiguration;

public abstract class Configuration extends ConfigurationSection {
    private Configuration defaults;

    protected Configuration() {
        super();
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    /**
     * Bukkit rejects null defaults; this stub accepts them.
     */
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    public Configuration getDefaults() {
        return defaults;
    }

    // Hook for ConfigurationSection; FileConfiguration answers with options().copyDefaults().
    protected boolean copyDefaultsEnabled() {
        return false;
    }
}
