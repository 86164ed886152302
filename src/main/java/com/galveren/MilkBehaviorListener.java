/*
 * When a player drinks a milk bucket, this either restores their boost effects or clears their
 * boosts, depending on milk.behavior and death.keep-boosts. Restores run on a scheduled task
 * rather than inside the event, so they happen after the milk has cleared effects.
 */
package com.galveren;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

class MilkBehaviorListener implements Listener {
  private final App plugin;

  MilkBehaviorListener(App plugin) {
    this.plugin = plugin;
  }

  @EventHandler(ignoreCancelled = true)
  public void onPlayerDrinkMilk(PlayerItemConsumeEvent e) {
    if (e.getItem() == null || e.getItem().getType() != Material.MILK_BUCKET) return;
    Player p = e.getPlayer();
    String behavior = plugin.getConfig().getString("milk.behavior", "MATCH_DEATH");
    // Trimming and upper-casing make "keep" and " Keep " both match KEEP.
    behavior = behavior == null ? "MATCH_DEATH" : behavior.trim().toUpperCase(Locale.ROOT);
    boolean keepOnDeath = plugin.getConfig().getBoolean("death.keep-boosts", true);

    switch (behavior) {
      case "KEEP" -> Bukkit.getScheduler().runTask(
          plugin,
          () -> plugin.getBoostManager().restoreEffects(p.getUniqueId())
      );
      // Clearing happens at once inside the event, while the restore paths wait for the scheduled
      // task.
      case "REMOVE" -> plugin.getBoostManager().clearAllBoosts(p.getUniqueId(), true);
      case "MATCH_DEATH" -> {
        if (keepOnDeath) {
          Bukkit.getScheduler().runTask(
              plugin,
              () -> plugin.getBoostManager().restoreEffects(p.getUniqueId())
          );
        } else {
          plugin.getBoostManager().clearAllBoosts(p.getUniqueId(), true);
        }
      }
      // Unrecognised values act the same as MATCH_DEATH and follow death.keep-boosts.
      default -> {
        if (keepOnDeath) {
          Bukkit.getScheduler().runTask(
              plugin,
              () -> plugin.getBoostManager().restoreEffects(p.getUniqueId())
          );
        } else {
          plugin.getBoostManager().clearAllBoosts(p.getUniqueId(), true);
        }
      }
    }
  }
}
