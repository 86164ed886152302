/*
 * Turns config text into Bukkit Materials and builds messages that explain why a value can't be
 * used as an inventory item. Lookup tries the whole trimmed text first, then only the part after
 * the last colon, so "foo:stone" can fall back to "stone".
 */
package com.galveren;

import org.bukkit.Bukkit;
import org.bukkit.Material;

final class MaterialSafety {
  private MaterialSafety() {}

  static Material matchItem(String raw) {
    String value = normalize(raw);
    if (value.isEmpty()) return null;
    Material material = Material.matchMaterial(value);
    if (material != null) return material;
    // A trailing colon, as in "stone:", leaves nothing after it, so the lookup returns null.
    int colonIndex = value.lastIndexOf(':');
    if (colonIndex >= 0 && colonIndex + 1 < value.length()) {
      return Material.matchMaterial(value.substring(colonIndex + 1));
    }
    return null;
  }

  static boolean isUsableItem(Material material) {
    return material != null && material != Material.AIR && material.isItem();
  }

  static String diagnosticMessage(String path, String raw) {
    Material material = matchItem(raw);
    return path + "='" + display(raw) + "' " + problem(raw, material) + " Runtime will use an internal safe item when possible.";
  }

  static String runtimeFallbackMessage(String path, String raw, Material fallback) {
    Material material = matchItem(raw);
    // A fallback that is null, AIR or not an item is replaced by POTION, so the message always
    // names a usable item.
    Material safeFallback = isUsableItem(fallback) ? fallback : Material.POTION;
    return "Invalid material at " + path + ": '" + display(raw) + "' " + problem(raw, material)
        + " Using internal safe item: " + safeFallback.name() + ".";
  }

  private static String problem(String raw, Material material) {
    String value = normalize(raw);
    // This runs before the material checks, so null and whitespace-only input both report "is
    // empty."
    if (value.isEmpty()) return "is empty.";
    if (material == null)
      return "is not available on this server version (" + serverVersion() + "). It may be misspelled or belong to a newer Minecraft version.";
    if (material == Material.AIR) return "is AIR, which cannot be used as a clickable GUI item.";
    if (!material.isItem()) return "is not usable as an item in inventories.";
    return "is valid.";
  }

  private static String normalize(String raw) {
    return raw == null ? "" : raw.trim();
  }

  private static String display(String raw) {
    String value = normalize(raw);
    return value.isEmpty() ? "<empty>" : value;
  }

  static String serverVersion() {
    // Any failure or a blank version string gives "unknown" instead of an exception.
    try {
      String version = Bukkit.getBukkitVersion();
      return version == null || version.isBlank() ? "unknown" : version;
    } catch (Throwable ignored) {
      return "unknown";
    }
  }
}
