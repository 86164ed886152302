// Stand-in for the Bukkit API (org.bukkit.event.server.ServiceUnregisterEvent), fired by the stand-in services manager.
package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceUnregisterEvent extends ServiceEvent {
    public ServiceUnregisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
