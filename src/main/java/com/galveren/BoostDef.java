package com.galveren;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;

/**
 * One product of the catalog. The id is "category.product"; amplifier is the potion amplifier (0 is
 * level I); seconds is the duration one purchase adds; an empty permission means no node is needed.
 */
final class BoostDef {
    final String category;
    final String id;
    final String displayName;
    final PotionEffectType type;
    final int amplifier;
    final int seconds;
    final double price;
    final Material icon;
    final List<String> lore;
    final String permission;
    final int slot;
    final String headTexture;
    final String headOwner;

    BoostDef(String category, String id, String displayName, PotionEffectType type, int amplifier, int seconds, double price,
             Material icon, List<String> lore, String permission, int slot, String headTexture, String headOwner) {
        this.category = category;
        this.id = id;
        this.displayName = displayName;
        this.type = type;
        this.amplifier = amplifier;
        this.seconds = seconds;
        this.price = price;
        this.icon = icon;
        // Null lore becomes empty and any list is copied unmodifiable, so menus can colour it
        // without null checks or later outside edits.
        this.lore = lore == null ? List.of() : List.copyOf(lore);
        // Permission and both head fields are never null: GUIManager calls isEmpty and trim on
        // them and puts them into placeholder maps.
        this.permission = permission == null ? "" : permission;
        this.slot = slot;
        this.headTexture = headTexture == null ? "" : headTexture;
        this.headOwner = headOwner == null ? "" : headOwner;
    }
}
