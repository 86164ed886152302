// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityPotionEffectEvent), fired by the stand-in server when an effect is added, changed, removed, cleared or expires.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends Event implements Cancellable {
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }

    /**
     * Only six causes are declared here, while the Bukkit enum has many more, such as BEACON.
     */
    public enum Cause { COMMAND, DEATH, EXPIRATION, MILK, PLUGIN, UNKNOWN }

    private final Entity entity;
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Cause cause;
    private final Action action;
    /**
     * Unlike Bukkit's event, no override flag is kept, so cancelling is the only control.
     */
    private boolean cancelled;

    public EntityPotionEffectEvent(Entity entity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause, Action action) {
        this.entity = entity;
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.cause = cause;
        this.action = action;
    }

    public Entity getEntity() {
        return entity;
    }

    public PotionEffect getOldEffect() {
        return oldEffect;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Cause getCause() {
        return cause;
    }

    public Action getAction() {
        return action;
    }

    public PotionEffectType getModifiedType() {
        return (oldEffect == null ? newEffect : oldEffect).getType();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
