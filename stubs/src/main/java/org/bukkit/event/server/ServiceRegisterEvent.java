// Stand-in for the Bukkit API (org.bukkit.event.server.ServiceRegisterEvent), fired by the stand-in services manager.
package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceRegisterEvent extends ServiceEvent {
    public ServiceRegisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
