// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): a plain class that loads, enables and disables the
// stand-in server's plug-ins, passes events to their listeners and keeps the registered permissions.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private record RegisteredListener(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler handler) {
    }

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads a plug-in jar by its plugin.yml, in a class loader of its own. */
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        return addPlugin(JavaPluginLoader.loadPlugin(server, loader, file));
    }

    /** Stand-in server: loads the plug-in whose plugin.yml the class loader holds, such as the test class path. */
    public Plugin loadPlugin(ClassLoader loader) throws Exception {
        return addPlugin(JavaPluginLoader.loadPlugin(server, loader, null));
    }

    /** Stand-in server: adds a plug-in made in code, such as the stand-in Vault. */
    public Plugin addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /**
     * Registers the plugin.yml permissions and commands (under the plug-in's name as fallback prefix), then enables the
     * plug-in; one that fails in onEnable is disabled again. PluginEnableEvent follows a successful enable.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (Permission permission : plugin.getDescription().getPermissions()) {
            try {
                addPermission(permission);
            } catch (IllegalArgumentException ex) {
                server.getLogger().warning("Plugin " + plugin.getDescription().getFullName() + " tried to register permission '"
                        + permission.getName() + "' but it's already registered");
            }
        }
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            server.getCommandMap().register(plugin.getName(), command);
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its services and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // No PluginDisableEvent is fired; Bukkit's loader fires it just before onDisable.
        try {
            JavaPluginLoader.setEnabled(plugin, false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        listeners.removeIf(registered -> registered.plugin() == plugin);
    }

    /** Disables every plug-in, the last loaded first, as a shutdown does. */
    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (Plugin plugin : reversed) disablePlugin(plugin);
    }

    /** Registers each @EventHandler method of the listener, kept in priority order. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // A wrong signature is skipped silently; Bukkit logs an error for it.
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            listeners.add(new RegisteredListener(plugin, listener, method, method.getParameterTypes()[0], handler));
        }
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(registered -> registered.handler().priority()));
        listeners.clear();
        listeners.addAll(sorted);
    }

    /** Passes the event to each listener for its type, in priority order, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        // This stub has no thread checks; Bukkit throws when an asynchronous event is fired from
        // the main thread.
        for (RegisteredListener registered : listeners) {
            if (!registered.type().isInstance(event) || !registered.plugin().isEnabled()) continue;
            if (registered.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registered.method().invoke(registered.listener(), event);
            } catch (InvocationTargetException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registered.plugin().getDescription().getFullName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public Permission getPermission(String name) {
        synchronized (permissions) {
            return permissions.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public void addPermission(Permission perm) {
        synchronized (permissions) {
            String name = perm.getName().toLowerCase(Locale.ROOT);
            if (permissions.containsKey(name)) throw new IllegalArgumentException("The permission " + name + " is already defined!");
            permissions.put(name, perm);
        }
    }

    public void removePermission(Permission perm) {
        removePermission(perm.getName());
    }

    public void removePermission(String name) {
        synchronized (permissions) {
            permissions.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    public Set<Permission> getPermissions() {
        synchronized (permissions) {
            return new LinkedHashSet<>(permissions.values());
        }
    }

    /**
     * Stand-in server: whether a player with these explicit settings and op state has a node. The defaults that apply to
     * the op state come first, then the explicit settings; each brings its children (a child set false inverts), as a
     * server works them out. A node that neither reaches falls back to its registered default, else to op.
     */
    public boolean hasPermission(Map<String, Boolean> explicit, boolean op, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission permission : getPermissions()) {
            if (permission.getDefault().getValue(op)) put(permission.getName(), true, effective);
        }
        explicit.forEach((name, value) -> put(name, value, effective));
        Boolean value = effective.get(node.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        Permission permission = getPermission(node);
        return (permission == null ? Permission.DEFAULT_PERMISSION : permission.getDefault()).getValue(op);
    }

    private void put(String name, boolean value, Map<String, Boolean> effective) {
        String key = name.toLowerCase(Locale.ROOT);
        if (Objects.equals(effective.put(key, value), value)) return;
        Permission permission = getPermission(key);
        if (permission == null) return;
        for (Map.Entry<String, Boolean> child : new ArrayList<>(permission.getChildren().entrySet())) {
            put(child.getKey(), child.getValue() == value, effective);
        }
    }
}
