/*
 * Keeps each player's last purchase time and compares it with cooldown-seconds, which is read
 * again on every call so config changes apply at once.
 */
package com.galveren;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class CooldownManager {
  private final App plugin;
  private final Map<UUID, Long> lastPurchaseNanos = new ConcurrentHashMap<>();

  public CooldownManager(App plugin) {
    this.plugin = plugin;
  }

  public boolean isOnCooldown(UUID uuid) {
    // Negative values clamp to 0, which turns the cooldown off.
    int cd = Math.max(0, plugin.getConfig().getInt("cooldown-seconds", 0));
    if (cd <= 0) return false;
    Long last = lastPurchaseNanos.get(uuid);
    if (last == null) return false;
    // Measuring with nanoTime differences means wall-clock changes do not shift the result.
    return (System.nanoTime() - last) < cd * 1_000_000_000L;
  }

  /** Remaining whole seconds (rounded up); 0 if no cooldown */
  public long getRemaining(UUID uuid) {
    int cd = Math.max(0, plugin.getConfig().getInt("cooldown-seconds", 0));
    if (cd <= 0) return 0L;
    Long last = lastPurchaseNanos.get(uuid);
    if (last == null) return 0L;
    long diffNanos = System.nanoTime() - last;
    long remNanos = (cd * 1_000_000_000L) - diffNanos;
    if (remNanos <= 0) return 0L;
    // Rounds up, so 1.2 s left gives 2, and any positive time left reports at least 1.
    return Math.max(0L, (long) Math.ceil(remNanos / 1_000_000_000.0));
  }

  public void applyCooldown(UUID uuid) {
    lastPurchaseNanos.put(uuid, System.nanoTime());
  }

  public void clear(UUID uuid) {
    if (uuid != null) lastPurchaseNanos.remove(uuid);
  }
}
