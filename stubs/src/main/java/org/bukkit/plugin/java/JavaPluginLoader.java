// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPluginLoader): makes a plug-in from its plugin.yml and main
// class, gives it its data folder, and switches it on and off for the plug-in manager.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Static helpers here; Bukkit's JavaPluginLoader is a PluginLoader instance made with the Server,
 * loading by loadPlugin(File).
 */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Reads plugin.yml from the class loader, then makes the plug-in its main class names. */
    public static JavaPlugin loadPlugin(Server server, ClassLoader loader, File file) throws Exception {
        URL url = findResource(loader, "plugin.yml");
        if (url == null) throw new InvalidDescriptionException("Invalid plugin.yml: not found" + (file == null ? "" : " in " + file));
        PluginDescriptionFile description;
        try (InputStream in = url.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        return createPlugin(server, description, loader, file);
    }

    public static JavaPlugin createPlugin(Server server, PluginDescriptionFile description, ClassLoader loader, File file) throws Exception {
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), file, loader);
        plugin.onLoad();
        return plugin;
    }

    /** A jar's own resource, without looking in the server's class path; from any other loader as it finds it. */
    static URL findResource(ClassLoader loader, String name) {
        return loader instanceof URLClassLoader jar ? jar.findResource(name) : loader.getResource(name);
    }

    public static void setEnabled(Plugin plugin, boolean enabled) {
        ((JavaPlugin) plugin).setEnabled(enabled);
    }
}
