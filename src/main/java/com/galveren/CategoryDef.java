package com.galveren;

import java.util.List;

import org.bukkit.Material;

/**
 * One shop category as loaded from categories.<id>. An empty permission means the category is open
 * to everyone; a negative slot means automatic layout; 0 for maxActive or maxProducts means no limit.
 */
final class CategoryDef {
    final String id;
    final String displayName;
    final Material icon;
    final List<String> lore;
    final int slot;
    final int maxActive;
    final int maxProducts;
    final String permission;
    final String headTexture;
    final String headOwner;

    CategoryDef(String id, String displayName, Material icon, List<String> lore, int slot, int maxActive, int maxProducts,
                String permission, String headTexture, String headOwner) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        // Null lore becomes an empty unmodifiable copy, so the main menu can colour it without a
        // null check.
        this.lore = lore == null ? List.of() : List.copyOf(lore);
        this.slot = slot;
        this.maxActive = maxActive;
        this.maxProducts = maxProducts;
        // Never null, because Map.of rejects null values and GUIManager passes this as the
        // {permission} placeholder.
        this.permission = permission == null ? "" : permission;
        this.headTexture = headTexture == null ? "" : headTexture;
        this.headOwner = headOwner == null ? "" : headOwner;
    }
}
