/*
 * Audits the plugin's loaded Bukkit configuration and sorts every problem it finds into a list of
 * warnings and a list of errors, without changing any value. The static run method creates an
 * instance, calls validate once and returns it, so callers then read the counts, the read-only
 * lists, or write everything to a Logger through log. validate checks the types of top-level keys,
 * enum values, menu sizes, slot layouts, materials, sounds and message text first. It then
 * descends into each category and its products, passing down the normalized menu sizes, back slot
 * and limits. Every check reports only through warn or error.
 */
package com.galveren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.potion.PotionEffectType;

/**
 * Each instance holds the results of one audit. Messages are appended only by validate, which run
 * calls once, and nothing clears them, so a fresh audit needs a fresh instance.
 */
class ConfigDiagnostics {
    /**
     * Category ids that may not be used; they are compared after normalizeId, so a key written as
     * " Main" is rejected too.
     */
    private static final Set<String> RESERVED_CATEGORY_IDS = Set.of("main", "confirm");
    /**
     * Keys that configure the category itself rather than naming a product. They are compared
     * against the lowercased key, both to detect the legacy layout and to skip these keys when
     * products sit directly under the category.
     */
    private static final Set<String> CATEGORY_META_KEYS = Set.of(
        "enabled", "name", "display-name", "icon", "slot", "lore", "limits", "max-active", "max-products",
        "permission", "permission-required", "products", "head-texture", "head-owner"
    );

    /**
     * Symmetric pairs of alternative effect names: each spelling maps to its counterpart, so
     * resolvePotionEffectType can retry with the other name when the first lookup returns null.
     */
    private static final Map<String, List<String>> EFFECT_ALIASES = Map.ofEntries(
        Map.entry("STRENGTH", List.of("INCREASE_DAMAGE")),
        Map.entry("INCREASE_DAMAGE", List.of("STRENGTH")),
        Map.entry("HASTE", List.of("FAST_DIGGING")),
        Map.entry("FAST_DIGGING", List.of("HASTE")),
        Map.entry("MINING_FATIGUE", List.of("SLOW_DIGGING")),
        Map.entry("SLOW_DIGGING", List.of("MINING_FATIGUE")),
        Map.entry("RESISTANCE", List.of("DAMAGE_RESISTANCE")),
        Map.entry("DAMAGE_RESISTANCE", List.of("RESISTANCE")),
        Map.entry("JUMP_BOOST", List.of("JUMP")),
        Map.entry("JUMP", List.of("JUMP_BOOST")),
        Map.entry("SLOWNESS", List.of("SLOW")),
        Map.entry("SLOW", List.of("SLOWNESS")),
        Map.entry("NAUSEA", List.of("CONFUSION")),
        Map.entry("CONFUSION", List.of("NAUSEA")),
        Map.entry("INSTANT_HEALTH", List.of("HEAL")),
        Map.entry("HEAL", List.of("INSTANT_HEALTH")),
        Map.entry("INSTANT_DAMAGE", List.of("HARM")),
        Map.entry("HARM", List.of("INSTANT_DAMAGE")),
        Map.entry("BAD_LUCK", List.of("UNLUCK")),
        Map.entry("UNLUCK", List.of("BAD_LUCK"))
    );

    /**
     * Warnings hold problems the messages describe as tolerated, adjusted or ignored at runtime;
     * errors hold missing required sections and categories or products that cannot be used.
     */
    private final List<String> warnings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * Single entry point; validation finishes before the object is returned, so the lists are
     * complete when the caller first reads them.
     */
    static ConfigDiagnostics run(App plugin) {
        ConfigDiagnostics d = new ConfigDiagnostics();
        d.validate(plugin);
        return d;
    }

    /**
     * Read-only view; since only validate adds entries, the contents stay fixed once run has
     * returned.
     */
    List<String> warnings() {
        return Collections.unmodifiableList(warnings);
    }

    List<String> errors() {
        return Collections.unmodifiableList(errors);
    }

    int warningCount() {
        return warnings.size();
    }

    int errorCount() {
        return errors.size();
    }

    /**
     * With no problems, writes one INFO line ending in OK. Otherwise writes a summary with both
     * counts, then every warning at WARNING and every error at SEVERE, in the order found; source
     * appears in brackets so separate audits can be told apart.
     */
    void log(Logger logger, String prefix, String source) {
        if (errors.isEmpty() && warnings.isEmpty()) {
            logger.info("Config audit [" + source + "]: OK.");
            return;
        }
        logger.warning("Config audit [" + source + "]: " + warnings.size() + " warning(s), " + errors.size() + " error(s).");
        for (String warning : warnings) {
            logger.warning("CONFIG WARN: " + warning);
        }
        for (String error : errors) {
            logger.severe("CONFIG ERROR: " + error);
        }
    }

    /**
     * Type checks run first, then range checks; menu sizes are normalized before any slot is
     * checked because slot bounds depend on them.
     */
    private void validate(App plugin) {
        FileConfiguration cfg = plugin.getConfig();

        // Each of these checks stays silent when the key is absent; it warns only for a value that
        // is not an integer or is below 0.
        checkNonNegativeInt(cfg, "cooldown-seconds");
        checkNonNegativeInt(cfg, "max-simultaneous");
        checkNonNegativeInt(cfg, "self-heal.rescan-interval-seconds");
        checkNonNegativeInt(cfg, "shop.max-categories");
        checkNonNegativeInt(cfg, "shop.max-products-per-category");
        // Only the type is checked here; the ranges of these sizes and slots are checked further
        // down against the normalized sizes.
        checkInteger(cfg, "shop.main-menu-size");
        checkInteger(cfg, "shop.product-menu-size");
        checkInteger(cfg, "shop.back-slot");
        checkInteger(cfg, "actionbar.interval-ticks");
        // Accepts either a YAML list or a single string for the alias key.
        validateCommandAliases(cfg);

        checkBoolean(cfg, "debug.enabled");
        checkBoolean(cfg, "diagnostics.startup-summary");
        checkBoolean(cfg, "update-checker.enabled");
        checkBoolean(cfg, "restrictions.disable-in-creative");
        checkBoolean(cfg, "death.keep-boosts");
        checkBoolean(cfg, "actionbar.enabled");
        checkBoolean(cfg, "particles");
        checkBoolean(cfg, "icons");
        checkBoolean(cfg, "allow-illegal-levels");
        checkBoolean(cfg, "shop.filler.enabled");
        checkBoolean(cfg, "shop.filler.main-menu");
        checkBoolean(cfg, "shop.filler.product-menu");
        checkBoolean(cfg, "shop.filler.confirm-menu");
        checkBoolean(cfg, "shop.filler.frame");
        checkBoolean(cfg, "permissions.categories.hide-without-permission");
        checkBoolean(cfg, "permissions.products.hide-without-permission");
        checkBoolean(cfg, "persistence.save-on-change");
        checkBoolean(cfg, "same-effect.block-different-boosts");
        checkBoolean(cfg, "same-effect.block-existing-potion-effects");
        checkBoolean(cfg, "debug.topics.general");
        checkBoolean(cfg, "debug.topics.config");
        checkBoolean(cfg, "debug.topics.economy");
        checkBoolean(cfg, "debug.topics.purchases");
        checkBoolean(cfg, "debug.topics.gui");
        checkBoolean(cfg, "debug.topics.persistence");
        checkBoolean(cfg, "debug.topics.resync");

        // checkEnum compares the trimmed, uppercased value, so "keep" passes; an absent key also
        // warns because it reads as empty.
        checkEnum(cfg, "milk.behavior", Set.of("KEEP", "REMOVE", "MATCH_DEATH"));
        checkEnum(cfg, "stacking-mode", Set.of("DENY", "EXTEND", "REFRESH", "HYBRID"));
        validateTextConfig(cfg);
        checkStringList(cfg, "restrictions.disabled-worlds");
        checkStringList(cfg, "shop.category-slots");
        checkStringList(cfg, "shop.product-slots");

        // An invalid size falls back to the default for the later slot checks, e.g. a main menu of
        // 40 is not a multiple of 9, so it warns and 36 is used as the bound.
        int mainSize = normalizeInventorySize(cfg.getInt("shop.main-menu-size", 36), 36, "shop.main-menu-size");
        int productSize = normalizeInventorySize(cfg.getInt("shop.product-menu-size", 54), 54, "shop.product-menu-size");
        // The back slot is checked against the product menu size because that is the bound it is
        // compared with in validateProducts.
        checkSlot(cfg, "shop.back-slot", productSize);
        checkSlotLayout(cfg.getStringList("shop.category-slots"), mainSize, "shop.category-slots");
        checkSlotLayout(cfg.getStringList("shop.product-slots"), productSize, "shop.product-slots");
        validateMaterial(cfg.getString("shop.filler.material", "BLACK_STAINED_GLASS_PANE"), "shop.filler.material");
        // Unset border, background and accent materials default to shop.filler.material, so a
        // single bad filler material with none of these set yields four warnings, one per path.
        validateMaterial(cfg.getString("shop.filler.border-material", cfg.getString("shop.filler.material", "BLACK_STAINED_GLASS_PANE")), "shop.filler.border-material");
        validateMaterial(cfg.getString("shop.filler.background-material", cfg.getString("shop.filler.material", "BLACK_STAINED_GLASS_PANE")), "shop.filler.background-material");
        validateMaterial(cfg.getString("shop.filler.accent-material", cfg.getString("shop.filler.material", "BLACK_STAINED_GLASS_PANE")), "shop.filler.accent-material");

        // Default 40 is inside the range; values such as 0 or 250 only warn.
        int actionTicks = cfg.getInt("actionbar.interval-ticks", 40);
        if (actionTicks < 1 || actionTicks > 200) {
            warn("actionbar.interval-ticks should be between 1 and 200. Runtime will clamp it, but config should be explicit.");
        }

        // A missing sounds section produces a warning, not an error.
        validateSounds(cfg.getConfigurationSection("sounds"));
        validateLoreMessages(cfg);
        // The back slot defaults to productSize - 5, e.g. 49 for a 54-slot menu, the middle of the
        // bottom row 45-53. Both limits are clamped to at least 0, and 0 disables their checks
        // because those checks require a value above 0.
        validateCategories(
            cfg.getConfigurationSection("categories"),
            mainSize,
            productSize,
            cfg.getInt("shop.back-slot", productSize - 5),
            Math.max(0, cfg.getInt("shop.max-categories", 0)),
            Math.max(0, cfg.getInt("shop.max-products-per-category", 0)),
            cfg.getBoolean("allow-illegal-levels", false)
        );
    }

    /**
     * Checks only the type of keys that are present; a missing message key is never reported.
     */
    private void validateTextConfig(ConfigurationSection cfg) {
        String[] stringPaths = {
            "actionbar.format",
            "gui.main-title", "gui.category-title", "gui.confirm-title",
            "gui.button.back", "gui.button.confirm", "gui.button.cancel",
            "shop.filler.name",
            "messages.prefix", "messages.economy-not-ready",
            "messages.lore.applies", "messages.lore.price", "messages.lore.duration", "messages.lore.level", "messages.lore.click-to-buy",
            "messages.lore.click-to-extend", "messages.lore.click-to-refresh", "messages.lore.already-active", "messages.lore.cannot-buy",
            "messages.lore.status-ready", "messages.lore.status-active", "messages.lore.status-economy", "messages.lore.status-not-enough",
            "messages.lore.status-limit", "messages.lore.status-same-effect", "messages.lore.status-existing-effect", "messages.lore.conflict-boost",
            "messages.lore.balance", "messages.lore.products", "messages.lore.category-active", "messages.lore.unlimited", "messages.lore.open-category",
            "messages.purchase.success", "messages.purchase.not-enough", "messages.purchase.cooldown", "messages.purchase.limit",
            "messages.purchase.illegal", "messages.purchase.unknown", "messages.purchase.aborted", "messages.purchase.already-active",
            "messages.purchase.creative-disabled", "messages.purchase.disabled-world", "messages.purchase.category-permission",
            "messages.purchase.product-permission", "messages.purchase.category-limit", "messages.purchase.same-effect-active",
            "messages.purchase.existing-effect-active",
            "messages.errors.transaction-failed", "messages.errors.no-permission", "messages.errors.shop-unavailable",
            "messages.errors.no-categories", "messages.errors.no-products", "messages.errors.players-only", "messages.errors.subcommand-invalid",
            "messages.errors.usage.active", "messages.errors.usage.remove", "messages.errors.usage.clear", "messages.errors.usage.give",
            "messages.admin.reload-success", "messages.admin.reload-failed", "messages.admin.removed", "messages.admin.not-active",
            "messages.admin.cleared", "messages.admin.player-not-found", "messages.admin.invalid-boost", "messages.admin.give-success",
            "messages.admin.given", "messages.active.entry",
            "placeholderapi.outputs.empty", "placeholderapi.outputs.no-active",
            "placeholderapi.outputs.boolean-true", "placeholderapi.outputs.boolean-false",
            "placeholderapi.outputs.list-separator",
            "placeholderapi.formats.time", "placeholderapi.formats.boost-display", "placeholderapi.formats.next-display",
            "placeholderapi.formats.list-entry", "placeholderapi.formats.status-single", "placeholderapi.formats.status-multiple"
        };
        // Each path is resolved from the config root, so these are full dotted paths.
        for (String path : stringPaths) {
            checkString(cfg, path);
        }

        // Multi-line texts must be YAML lists; a plain string here only warns.
        checkStringList(cfg, "gui.button.confirm-lore");
        checkStringList(cfg, "gui.button.cancel-lore");
        checkStringList(cfg, "messages.purchase.confirm-lore");
        checkStringList(cfg, "messages.lore.category-locked");
        checkStringList(cfg, "messages.lore.product-locked");
        checkStringList(cfg, "messages.active.header");
        checkStringList(cfg, "messages.active.empty");
        checkStringList(cfg, "messages.active.footer");
    }

    /**
     * For each key, the id is normalized and checked for validity, reserved names and duplicates,
     * then it must be a section. Type checks run even for disabled categories, but slot, limit and
     * product checks and the enabled count apply only to enabled ones.
     */
    private void validateCategories(ConfigurationSection categories, int mainMenuSize, int productMenuSize, int backSlot, int maxCategories, int defaultMaxProducts, boolean allowIllegalLevels) {
        if (categories == null) {
            error("Missing required section: categories");
            return;
        }
        // An empty section is treated like a missing one: error and stop, so no per-category
        // checks run.
        if (categories.getKeys(false).isEmpty()) {
            error("categories is empty. Players will not have anything to buy.");
            return;
        }

        // Filled before the enabled check, so a disabled category still blocks a later duplicate
        // id.
        Set<String> normalizedCategories = new HashSet<>();
        Set<Integer> explicitSlots = new HashSet<>();
        int enabledCategories = 0;

        for (String rawCategoryId : categories.getKeys(false)) {
            String categoryPath = "categories." + rawCategoryId;
            String categoryId = normalizeId(rawCategoryId);
            // Ids are checked after normalization, e.g. "Speed.Boost" becomes "speed_boost" and
            // passes, while a key holding a character outside a-z, 0-9, underscore and hyphen
            // fails.
            if (!isSafeId(categoryId) || RESERVED_CATEGORY_IDS.contains(categoryId)) {
                error(categoryPath + " has an invalid category id. Use lower_snake_case, numbers or hyphens. Reserved: main, confirm.");
                continue;
            }
            // Catches different raw keys that normalize alike, such as "Speed Boost" and
            // "speed_boost".
            if (!normalizedCategories.add(categoryId)) {
                error(categoryPath + " duplicates another category after normalization: " + categoryId);
                continue;
            }

            // The lookup uses the raw key because the section is stored under its original
            // spelling.
            ConfigurationSection category = categories.getConfigurationSection(rawCategoryId);
            if (category == null) {
                error(categoryPath + " must be a section.");
                continue;
            }

            if (category.contains("enabled") && !category.isBoolean("enabled")) {
                warn(categoryPath + ".enabled should be true or false.");
            }
            if (category.contains("permission-required") && !category.isBoolean("permission-required")) {
                warn(categoryPath + ".permission-required should be true or false.");
            }
            checkLocalString(category, categoryPath + ".name", "name");
            checkLocalString(category, categoryPath + ".icon", "icon");
            checkLocalStringList(category, categoryPath + ".lore", "lore");
            validateLegacyPermission(category, "permission", categoryPath + ".permission");

            // A missing enabled key counts as enabled.
            if (!category.getBoolean("enabled", true)) {
                continue;
            }

            enabledCategories++;
            validateHeadOptions(category, categoryPath);
            // Category icons default to CHEST; the check is skipped when a head texture or owner
            // is set.
            validateIconMaterial(category.getString("icon", "CHEST"), categoryPath + ".icon", category);
            // Only an explicit slot is checked. The first category to claim a slot keeps it, and
            // each later one using the same slot is warned.
            if (category.contains("slot")) {
                int slot = category.getInt("slot", -1);
                if (slot < 0 || slot >= mainMenuSize) {
                    warn(categoryPath + ".slot=" + slot + " is outside the main menu size (" + mainMenuSize + "). Automatic layout will be used.");
                } else if (!explicitSlots.add(slot)) {
                    warn(categoryPath + ".slot=" + slot + " is already used by another category. Automatic fallback will be used for one of them.");
                }
            }

            // These paths are read relative to the category section; the full path is used only in
            // the message.
            checkSectionNonNegativeInt(category, categoryPath + ".limits.max-active", "limits.max-active");
            checkSectionNonNegativeInt(category, categoryPath + ".limits.max-products", "limits.max-products");

            // Without a products section, the category itself becomes the product container if at
            // least one non-meta key is a section; otherwise the category is rejected.
            ConfigurationSection products = category.getConfigurationSection("products");
            boolean legacyLayout = false;
            if (products == null) {
                if (!hasLegacyProductSections(category)) {
                    error(categoryPath + " is missing a products section. Expected: " + categoryPath + ".products.<product_id>.");
                    continue;
                }
                products = category;
                legacyLayout = true;
                warn(categoryPath + " uses the legacy layout. It still works, but the recommended format is " + "categories." + rawCategoryId + ".products.<product_id>.");
            }

            // Precedence is limits.max-products, then max-products, then the shop-wide default,
            // clamped to 0. Example: only max-products: 5 set gives 5; nothing set with a shop
            // default of 0 gives 0, which means no limit.
            int categoryMaxProducts = Math.max(0, category.getInt("limits.max-products", category.getInt("max-products", defaultMaxProducts)));
            validateProducts(products, categoryPath, legacyLayout, productMenuSize, backSlot, categoryMaxProducts, allowIllegalLevels);
        }

        // Compares only enabled categories against the limit; disabled ones never count.
        if (maxCategories > 0 && enabledCategories > maxCategories) {
            warn("categories has " + enabledCategories + " enabled categories, but shop.max-categories=" + maxCategories + ". Extra categories will be ignored at runtime.");
        }
    }

    /**
     * Returns true as soon as any key outside CATEGORY_META_KEYS holds a section; scalar values
     * under other keys do not count.
     */
    private boolean hasLegacyProductSections(ConfigurationSection category) {
        if (category == null) return false;
        for (String key : category.getKeys(false)) {
            if (CATEGORY_META_KEYS.contains(key.toLowerCase(Locale.ROOT))) {
                continue;
            }
            ConfigurationSection child = category.getConfigurationSection(key);
            if (child != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * enabledProducts counts every enabled product, valid or not, and drives the limit warning;
     * validProducts counts only products that pass every check that can skip them, and drives the
     * final error.
     */
    private void validateProducts(ConfigurationSection products, String categoryPath, boolean legacyLayout, int productMenuSize, int backSlot, int maxProducts, boolean allowIllegalLevels) {
        if (products == null) {
            error(categoryPath + " has no products section.");
            return;
        }

        int validProducts = 0;
        int enabledProducts = 0;
        Set<String> normalizedProducts = new HashSet<>();
        Set<Integer> explicitSlots = new HashSet<>();

        for (String rawProductId : products.getKeys(false)) {
            // In the legacy layout the products share the category's section, so its own settings
            // are skipped here.
            if (legacyLayout && CATEGORY_META_KEYS.contains(rawProductId.toLowerCase(Locale.ROOT))) {
                continue;
            }

            String productId = normalizeId(rawProductId);
            // The message path follows the layout actually in use, so users see where the entry
            // really lives.
            String productPath = legacyLayout ? categoryPath + "." + rawProductId : categoryPath + ".products." + rawProductId;
            if (!isSafeId(productId)) {
                error(productPath + " has an invalid product id. Use lower_snake_case, numbers or hyphens.");
                continue;
            }
            if (!normalizedProducts.add(productId)) {
                error(productPath + " duplicates another product after normalization: " + productId);
                continue;
            }

            ConfigurationSection product = products.getConfigurationSection(rawProductId);
            if (product == null) {
                error(productPath + " must be a section.");
                continue;
            }

            if (product.contains("enabled") && !product.isBoolean("enabled")) {
                warn(productPath + ".enabled should be true or false.");
            }
            if (product.contains("permission-required") && !product.isBoolean("permission-required")) {
                warn(productPath + ".permission-required should be true or false.");
            }
            checkLocalString(product, productPath + ".name", "name");
            checkLocalString(product, productPath + ".effect", "effect");
            checkLocalString(product, productPath + ".icon", "icon");
            checkLocalStringList(product, productPath + ".lore", "lore");
            validateLegacyPermission(product, "permission", productPath + ".permission");

            // Disabled products still got their type checks above but are left out of both
            // counters.
            if (!product.getBoolean("enabled", true)) {
                continue;
            }
            enabledProducts++;

            // The required fields are checked in order effect, duration, price; the first missing
            // or mistyped one skips the product, so a product lacking several reports only the
            // first.
            if (!product.contains("effect")) {
                error(productPath + ".effect is missing. Product ignored because Temp4Boost will not invent catalog effects.");
                continue;
            }
            String effect = product.getString("effect", "");
            // The name is resolved with namespace stripping and the alias table, so
            // "minecraft:jump_boost" can match either spelling.
            if (resolvePotionEffectType(effect) == null) {
                error(productPath + ".effect='" + effect + "' is not available on this server version (" + MaterialSafety.serverVersion() + ") or is misspelled. This product will be ignored at runtime.");
                continue;
            }
            // A non-integer level only warns; the range checks below read it through getInt with
            // default 0.
            if (product.contains("level") && !product.isInt("level")) {
                warn(productPath + ".level should be an integer amplifier.");
            }
            if (!product.contains("duration-seconds")) {
                error(productPath + ".duration-seconds is missing. Product ignored because Temp4Boost will not invent catalog durations.");
                continue;
            }
            if (!product.isInt("duration-seconds")) {
                error(productPath + ".duration-seconds should be an integer. Product ignored.");
                continue;
            }
            if (!product.contains("price")) {
                error(productPath + ".price is missing. Product ignored because Temp4Boost will not invent economy values.");
                continue;
            }
            if (!product.isDouble("price") && !product.isInt("price")) {
                error(productPath + ".price should be a number. Product ignored.");
                continue;
            }

            // Negative levels only warn; above 255 the product counts as invalid unless
            // allow-illegal-levels is true.
            int configuredLevel = product.getInt("level", 0);
            if (configuredLevel < 0) {
                warn(productPath + ".level is negative and will be clamped to 0.");
            }
            if (configuredLevel > 255 && !allowIllegalLevels) {
                error(productPath + ".level is above 255 but allow-illegal-levels=false. This product will be ignored at runtime.");
                continue;
            }
            // Zero or negative durations only warn, e.g. 0 is reported as clamped to 1.
            if (product.getInt("duration-seconds", 60) <= 0) {
                warn(productPath + ".duration-seconds must be greater than 0 and will be clamped to 1.");
            }
            // 107374182 seconds times 20 ticks is about Integer.MAX_VALUE. Larger values
            // overflow an int tick count, so they are only flagged.
            if (product.getInt("duration-seconds", 60) > 107374182) {
                warn(productPath + ".duration-seconds is extremely high and potion ticks will be capped by Bukkit.");
            }
            if (product.isDouble("price") || product.isInt("price")) {
                // isFinite is tested first because NaN compares false against 0 and would
                // otherwise pass the negative check.
                double configuredPrice = product.getDouble("price", 100.0D);
                if (!Double.isFinite(configuredPrice)) {
                    warn(productPath + ".price is not finite and will be clamped to 0.");
                } else if (configuredPrice < 0.0D) {
                    warn(productPath + ".price is negative and will be clamped to 0.");
                }
            }
            // Checked in order range, back slot, duplicate; explicitSlots is per category, so two
            // categories may reuse the same product slot.
            if (product.contains("slot")) {
                if (!product.isInt("slot")) {
                    warn(productPath + ".slot should be an integer.");
                } else {
                    int slot = product.getInt("slot", -1);
                    if (slot < 0 || slot >= productMenuSize) {
                        warn(productPath + ".slot=" + slot + " is outside the product menu size (" + productMenuSize + "). Automatic layout will be used.");
                    } else if (slot == backSlot) {
                        warn(productPath + ".slot=" + slot + " conflicts with shop.back-slot. Automatic layout will be used.");
                    } else if (!explicitSlots.add(slot)) {
                        warn(productPath + ".slot=" + slot + " is already used by another product in this category. Automatic fallback will be used for one of them.");
                    }
                }
            }

            // Only products that reach this point count as valid; head and icon problems still
            // only warn.
            validateHeadOptions(product, productPath);
            // Product icons default to POTION, unlike CHEST for categories.
            validateIconMaterial(product.getString("icon", "POTION"), productPath + ".icon", product);
            validProducts++;
        }

        // Limits count enabled products even if some are invalid.
        if (maxProducts > 0 && enabledProducts > maxProducts) {
            warn(categoryPath + " has " + enabledProducts + " enabled products, but max-products=" + maxProducts + ". Extra products will be ignored at runtime.");
        }
        // A category whose products are all disabled or invalid also gets this error.
        if (validProducts <= 0) {
            error(categoryPath + " has no enabled valid products.");
        }
    }

    /**
     * Any presence of the old key warns. A non-string value stops after a second warning, blank
     * values stop silently, and "auto" or "default" skip the character check. Example:
     * "boosts.vip" passes, "boosts vip" warns about unusual characters.
     */
    private void validateLegacyPermission(ConfigurationSection section, String localPath, String fullPath) {
        if (section == null || !section.contains(localPath)) return;
        warn(fullPath + " is deprecated. Use permission-required: true/false instead.");
        if (!section.isString(localPath)) {
            warn(fullPath + " should be a permission node string.");
            return;
        }
        String value = section.getString(localPath, "");
        if (value == null || value.trim().isEmpty()) return;
        String trimmed = value.trim();
        if (!trimmed.equals(value)) {
            warn(fullPath + " has leading or trailing spaces.");
        }
        if (trimmed.equalsIgnoreCase("auto") || trimmed.equalsIgnoreCase("default")) {
            return;
        }
        if (!trimmed.matches("[A-Za-z0-9_.-]+")) {
            warn(fullPath + " contains unusual characters. Recommended format: plugin.section.node");
        }
    }

    /**
     * Each value has the form SOUND:volume:pitch with optional volume and pitch, e.g.
     * "ENTITY_PLAYER_LEVELUP:1.0:1.5" passes. An unknown sound name or an unparsable number is
     * caught and reported with the same unavailable-or-misspelled message.
     */
    private void validateSounds(ConfigurationSection sounds) {
        if (sounds == null) {
            warn("Missing sounds section. All sound feedback will use runtime defaults or be silent.");
            return;
        }
        for (String key : sounds.getKeys(false)) {
            String raw = sounds.getString(key, "");
            // Blank values and those Msg.isDisabled accepts are not checked.
            if (raw == null || raw.isBlank() || Msg.isDisabled(raw)) continue;
            try {
                String[] parts = raw.split(":");
                Sound.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
                if (parts.length > 1) {
                    float volume = Float.parseFloat(parts[1]);
                    if (volume < 0.0F || volume > 5.0F) {
                        warn("sounds." + key + " volume should be between 0.0 and 5.0. Runtime will clamp it.");
                    }
                }
                if (parts.length > 2) {
                    float pitch = Float.parseFloat(parts[2]);
                    if (pitch < 0.5F || pitch > 2.0F) {
                        warn("sounds." + key + " pitch should be between 0.5 and 2.0. Runtime will clamp it.");
                    }
                }
                // Segments after pitch are not parsed; they only trigger this warning.
                if (parts.length > 3) {
                    warn("sounds." + key + " has extra ':' segments. Expected SOUND:volume:pitch.");
                }
            } catch (Exception ex) {
                warn("sounds." + key + "='" + raw + "' is not available on this server version (" + MaterialSafety.serverVersion() + ") or is misspelled. Runtime will skip this sound.");
            }
        }
    }

    /**
     * Warns only when both texts contain a tier placeholder, {roman} or {level}; either one alone
     * is fine.
     */
    private void validateLoreMessages(ConfigurationSection cfg) {
        if (cfg == null) return;
        String applies = cfg.getString("messages.lore.applies", "");
        String level = cfg.getString("messages.lore.level", "");
        boolean appliesHasTier = applies != null && (applies.contains("{roman}") || applies.contains("{level}"));
        boolean levelHasTier = level != null && (level.contains("{roman}") || level.contains("{level}"));
        if (appliesHasTier && levelHasTier) {
            warn("messages.lore.applies and messages.lore.level both show the tier. This duplicates the tier in product lore.");
        }
    }

    /**
     * Delegates matching and usability to MaterialSafety and reports its message under the given
     * path.
     */
    private void validateMaterial(String raw, String path) {
        Material material = MaterialSafety.matchItem(raw);
        if (!MaterialSafety.isUsableItem(material)) {
            warn(MaterialSafety.diagnosticMessage(path, raw));
        }
    }

    /**
     * When a head texture or owner is set the material is not checked, so an invalid icon name
     * next to a head produces no warning.
     */
    private void validateIconMaterial(String raw, String path, ConfigurationSection section) {
        boolean hasHead = section != null && (!section.getString("head-texture", "").isBlank() || !section.getString("head-owner", "").isBlank());
        if (hasHead) return;
        Material material = MaterialSafety.matchItem(raw);
        if (!MaterialSafety.isUsableItem(material)) {
            warn(MaterialSafety.diagnosticMessage(path, raw));
        }
    }

    /**
     * Values are trimmed before the space test, so only inner spaces are reported.
     */
    private void validateHeadOptions(ConfigurationSection section, String path) {
        if (section == null) return;
        String texture = section.getString("head-texture", "").trim();
        String owner = section.getString("head-owner", "").trim();
        if (!texture.isBlank() && !owner.isBlank()) {
            warn(path + " sets both head-texture and head-owner. head-texture has priority; remove head-owner unless this is intentional.");
        }
        if (!texture.isBlank() && texture.contains(" ")) {
            warn(path + ".head-texture contains spaces. Use a Base64 value, base64:<value>, or an http(s) Minecraft texture URL.");
        }
        if (!owner.isBlank() && owner.contains(" ")) {
            warn(path + ".head-owner contains spaces. Use a player name or UUID.");
        }
    }

    private void checkNonNegativeInt(ConfigurationSection cfg, String path) {
        if (!cfg.contains(path)) return;
        if (!cfg.isInt(path)) {
            warn(path + " should be an integer.");
            return;
        }
        if (cfg.getInt(path) < 0) {
            warn(path + " should be 0 or higher.");
        }
    }

    private void checkInteger(ConfigurationSection cfg, String path) {
        if (cfg.contains(path) && !cfg.isInt(path)) {
            warn(path + " should be an integer.");
        }
    }

    /**
     * localPath is read relative to the section; fullPath is only for the message.
     */
    private void checkSectionNonNegativeInt(ConfigurationSection cfg, String fullPath, String localPath) {
        if (cfg == null || !cfg.contains(localPath)) return;
        if (!cfg.isInt(localPath)) {
            warn(fullPath + " should be an integer.");
            return;
        }
        if (cfg.getInt(localPath) < 0) {
            warn(fullPath + " should be 0 or higher.");
        }
    }

    private void checkBoolean(ConfigurationSection cfg, String path) {
        if (cfg.contains(path) && !cfg.isBoolean(path)) {
            warn(path + " should be true or false.");
        }
    }

    private void checkString(ConfigurationSection cfg, String path) {
        if (cfg == null || !cfg.contains(path)) return;
        if (!cfg.isString(path)) {
            warn(path + " should be a text value.");
        }
    }

    private void checkStringList(ConfigurationSection cfg, String path) {
        if (cfg != null && cfg.contains(path) && !cfg.isList(path)) {
            warn(path + " should be a YAML list.");
        }
    }

    private void checkLocalString(ConfigurationSection cfg, String fullPath, String localPath) {
        if (cfg != null && cfg.contains(localPath) && !cfg.isString(localPath)) {
            warn(fullPath + " should be a text value.");
        }
    }

    private void checkLocalStringList(ConfigurationSection cfg, String fullPath, String localPath) {
        if (cfg != null && cfg.contains(localPath) && !cfg.isList(localPath)) {
            warn(fullPath + " should be a YAML list.");
        }
    }


    /**
     * Each alias is trimmed, lowercased and stripped of all leading slashes, e.g. " //Boost"
     * becomes "boost", before the built-in, format and duplicate checks.
     */
    private void validateCommandAliases(ConfigurationSection cfg) {
        if (cfg == null || !cfg.contains("command-aliases")) return;
        List<String> aliases;
        if (cfg.isList("command-aliases")) {
            aliases = cfg.getStringList("command-aliases");
        } else if (cfg.isString("command-aliases")) {
            aliases = List.of(cfg.getString("command-aliases", ""));
            warn("command-aliases should be a YAML list. Runtime will accept this single string for compatibility.");
        } else {
            warn("command-aliases should be a YAML list of command labels.");
            return;
        }

        Set<String> seen = new HashSet<>();
        for (String raw : aliases) {
            // Null or blank entries are reported and skipped, not counted as duplicates.
            if (raw == null || raw.trim().isEmpty()) {
                warn("command-aliases contains an empty alias.");
                continue;
            }
            String alias = raw.trim().toLowerCase(Locale.ROOT);
            while (alias.startsWith("/")) alias = alias.substring(1);
            if (alias.equals("t4b") || alias.equals("temp4boost")) {
                warn("command-aliases contains built-in command '/" + alias + "'. It will be ignored because /t4b and /temp4boost always work.");
                continue;
            }
            // Must start with a letter or digit and be at most 32 characters in total.
            if (!alias.matches("[a-z0-9][a-z0-9_-]{0,31}")) {
                warn("command-aliases contains invalid alias '" + raw + "'. Use letters, numbers, underscores or hyphens only.");
                continue;
            }
            // Duplicates are detected after normalization, so "Shop" and "/shop" clash.
            if (!seen.add(alias)) {
                warn("command-aliases contains duplicate alias '/" + alias + "'.");
            }
        }
    }

    /**
     * A missing key reads as an empty string, so it warns like a blank value; allowed values are
     * listed in the message.
     */
    private void checkEnum(ConfigurationSection cfg, String path, Set<String> allowed) {
        String raw = cfg.getString(path, "");
        if (raw == null || raw.isBlank()) {
            warn(path + " is empty. Allowed values: " + String.join(", ", allowed));
            return;
        }
        if (!allowed.contains(raw.trim().toUpperCase(Locale.ROOT))) {
            warn(path + "='" + raw + "' is invalid. Allowed values: " + String.join(", ", allowed));
        }
    }

    /**
     * Valid sizes are the multiples of 9 from 9 to 54; anything else warns and returns the
     * fallback, e.g. 60 gives the fallback.
     */
    private int normalizeInventorySize(int requested, int fallback, String path) {
        if (requested < 9 || requested > 54 || requested % 9 != 0) {
            warn(path + "=" + requested + " should be one of 9, 18, 27, 36, 45, 54. Runtime will normalize it.");
            return fallback;
        }
        return requested;
    }

    /**
     * Bounds are 0 to inventorySize - 1; an absent key is not checked.
     */
    private void checkSlot(ConfigurationSection cfg, String path, int inventorySize) {
        if (!cfg.contains(path)) return;
        int slot = cfg.getInt(path, -1);
        if (slot < 0 || slot >= inventorySize) {
            warn(path + "=" + slot + " is outside inventory size " + inventorySize + ".");
        }
    }

    /**
     * Each line holds comma-separated tokens, each either a single slot or a start-end range;
     * blank lines and empty tokens are skipped.
     */
    private void checkSlotLayout(List<String> lines, int inventorySize, String path) {
        if (lines == null || lines.isEmpty()) {
            warn(path + " is empty. Runtime will use the default inner inventory layout.");
            return;
        }
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            for (String token : line.split(",")) {
                validateSlotToken(token.trim(), inventorySize, path);
            }
        }
    }

    /**
     * Any token containing a hyphen is treated as a range split at the first hyphen, so "-1" gives
     * an empty start and "1-2-3" gives an end of "2-3"; both fail to parse and are reported as
     * invalid tokens. "16-10" warns as reversed and is still bounds-checked.
     */
    private void validateSlotToken(String token, int inventorySize, String path) {
        if (token.isEmpty()) return;
        try {
            if (token.contains("-")) {
                String[] parts = token.split("-", 2);
                int start = Integer.parseInt(parts[0].trim());
                int end = Integer.parseInt(parts[1].trim());
                if (end < start) {
                    warn(path + " contains reversed slot range '" + token + "'. Runtime will normalize it, but start-end is clearer.");
                }
                if (start < 0 || end < 0 || start >= inventorySize || end >= inventorySize) {
                    warn(path + " contains slot range '" + token + "' outside inventory size " + inventorySize + ".");
                }
                return;
            }
            int slot = Integer.parseInt(token);
            if (slot < 0 || slot >= inventorySize) {
                warn(path + " contains slot '" + token + "' outside inventory size " + inventorySize + ".");
            }
        } catch (NumberFormatException ex) {
            warn(path + " contains invalid slot token '" + token + "'.");
        }
    }

    /**
     * Normalizes case, hyphens and spaces, then keeps only the text after the last colon. Example:
     * "minecraft:jump boost" becomes "JUMP_BOOST", and JUMP is tried next. A trailing colon such
     * as "speed:" is kept whole and does not match.
     */
    private PotionEffectType resolvePotionEffectType(String raw) {
        if (raw == null) return null;
        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        int colonIndex = normalized.lastIndexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalized.length()) {
            normalized = normalized.substring(colonIndex + 1);
        }

        // Insertion order keeps the typed name first and the alias second; a set also drops
        // repeats.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        candidates.add(normalized);
        candidates.addAll(EFFECT_ALIASES.getOrDefault(normalized, List.of()));

        for (String candidate : candidates) {
            PotionEffectType type = PotionEffectType.getByName(candidate);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * The + requires at least one character, so the empty string that normalizeId returns for null
     * fails.
     */
    private boolean isSafeId(String id) {
        return id != null && id.matches("[a-z0-9_-]+");
    }

    /**
     * Example: " Speed Boost.V2 " becomes "speed_boost_v2"; dots are replaced so an id cannot add
     * another path level.
     */
    private String normalizeId(String raw) {
        if (raw == null) return "";
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('.', '_');
    }

    private void warn(String msg) {
        warnings.add(msg);
    }

    private void error(String msg) {
        errors.add(msg);
    }
}
