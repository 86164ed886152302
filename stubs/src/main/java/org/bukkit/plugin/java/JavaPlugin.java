// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): the base class of a plug-in, with its data folder,
// config.yml, bundled resources, commands and logger, as the stand-in server's loader sets them up.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Lacks saveConfig, getFile, getClassLoader and the onCommand and onTabComplete hooks of Bukkit's
 * JavaPlugin.
 */
public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled = false;
    private Server server;
    private File file;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private FileConfiguration newConfig;
    private File configFile;
    private Logger logger;

    /**
     * Does nothing, while Bukkit's constructor throws unless a PluginClassLoader loaded the class
     * and sets the plug-in up through it; this stub leaves that setup to init.
     */
    public JavaPlugin() {
    }

    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = server.createLogger(description.getName());
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    /** Reads config.yml from the data folder afresh, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a bundled resource into the data folder; an existing file stays unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A resource bundled with the plug-in, or null. */
    public InputStream getResource(String filename) {
        URL url = JavaPluginLoader.findResource(classLoader, filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** A command of this plug-in's plugin.yml, by name or alias. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(description.getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    protected final void setEnabled(boolean enabled) {
        if (isEnabled == enabled) return;
        isEnabled = enabled;
        if (isEnabled) onEnable();
        else onDisable();
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
