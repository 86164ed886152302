// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager): providers by service, highest priority first; registering and unregistering fire their events.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;

/**
 * A plain class with only register, unregister and getRegistration, while Bukkit's ServicesManager
 * is an interface that also offers load, getRegistrations and getKnownServices.
 */
public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registered = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
            list.add(registered);
            list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
        }
        Bukkit.getPluginManager().callEvent(new ServiceRegisterEvent(registered));
    }

    public void unregister(Class<?> service, Object provider) {
        unregisterWhere(r -> r.getService() == service && r.getProvider() == provider);
    }

    public void unregister(Object provider) {
        unregisterWhere(r -> r.getProvider() == provider);
    }

    public void unregisterAll(Plugin plugin) {
        unregisterWhere(r -> r.getPlugin() == plugin);
    }

    private void unregisterWhere(Predicate<RegisteredServiceProvider<?>> match) {
        List<RegisteredServiceProvider<?>> removed = new ArrayList<>();
        synchronized (providers) {
            for (List<RegisteredServiceProvider<?>> list : providers.values()) {
                for (RegisteredServiceProvider<?> registered : list) {
                    if (match.test(registered)) removed.add(registered);
                }
                list.removeAll(removed);
            }
            providers.values().removeIf(List::isEmpty);
        }
        for (RegisteredServiceProvider<?> registered : removed) {
            Bukkit.getPluginManager().callEvent(new ServiceUnregisterEvent(registered));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.get(service);
            return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
        }
    }

}
