/*
 * Keeps a catalogue of buyable potion-effect boosts built from the plugin config, tracks each
 * player's timed boosts, and keeps the players' real potion effects in line with them. Purchases
 * and admin grants run under a per-player lock. Each one checks limits, changes the shared active
 * map, pushes the strongest boost of that effect type onto the player, then saves; when the save
 * fails it undoes the change and refunds. Repeating Bukkit tasks expire boosts every second, save
 * every five seconds while the dirty flag is set, rotate an action bar display and optionally
 * rescan effects. Event handlers schedule short-delay refreshes after joins, respawns, and world
 * or game-mode changes. Active boosts go to boosts.yml through a temp file with a rotated backup,
 * loading falls back to that backup, and a config reload remaps live boosts onto the newly built
 * definitions.
 */
package com.galveren;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Listener that owns every piece of boost state. Its constructor reads the settings and starts the
 * repeating timers at once, so an instance begins ticking as soon as it is built.
 */
class BoostManager implements Listener {

    /**
     * Category ids that are rejected during loading even though they are well formed, so a
     * category keyed main or confirm is skipped with a warning.
     */
    private static final Set<String> RESERVED_CATEGORY_IDS = Set.of("main", "confirm");
    /**
     * Slack of 60 ticks, three seconds at 20 ticks per second, used when a player's effect
     * duration is compared with a boost's remaining time. Small scheduling drift therefore does
     * not count as a shortened effect and does not cause repeated reapplication.
     */
    private static final int EFFECT_DURATION_TOLERANCE_TICKS = 60;
    /**
     * In the legacy layout, products sit directly under the category next to its settings. These
     * keys are the settings and must not be read as products; they are compared in lower case.
     */
    private static final Set<String> LEGACY_CATEGORY_META_KEYS = Set.of("enabled", "name", "display-name",
            "icon", "slot", "lore", "limits", "max-active", "max-products", "permission", "permission-required",
            "products", "head-texture", "head-owner");
    // Maps modern and legacy Bukkit names of the same potion effect to each other.
    private static final Map<String, List<String>> EFFECT_ALIASES = Map.ofEntries(
            Map.entry("STRENGTH", List.of("INCREASE_DAMAGE")), Map.entry("INCREASE_DAMAGE", List.of("STRENGTH")),
            Map.entry("HASTE", List.of("FAST_DIGGING")), Map.entry("FAST_DIGGING", List.of("HASTE")),
            Map.entry("MINING_FATIGUE", List.of("SLOW_DIGGING")), Map.entry("SLOW_DIGGING", List.of("MINING_FATIGUE")),
            Map.entry("RESISTANCE", List.of("DAMAGE_RESISTANCE")),
            Map.entry("DAMAGE_RESISTANCE", List.of("RESISTANCE")), Map.entry("JUMP_BOOST", List.of("JUMP")),
            Map.entry("JUMP", List.of("JUMP_BOOST")), Map.entry("SLOWNESS", List.of("SLOW")),
            Map.entry("SLOW", List.of("SLOWNESS")), Map.entry("NAUSEA", List.of("CONFUSION")),
            Map.entry("CONFUSION", List.of("NAUSEA")), Map.entry("INSTANT_HEALTH", List.of("HEAL")),
            Map.entry("HEAL", List.of("INSTANT_HEALTH")), Map.entry("INSTANT_DAMAGE", List.of("HARM")),
            Map.entry("HARM", List.of("INSTANT_DAMAGE")), Map.entry("BAD_LUCK", List.of("UNLUCK")),
            Map.entry("UNLUCK", List.of("BAD_LUCK")));

    private final App plugin;
    /**
     * Category id to definition, in config order after a load; a successful reload replaces the
     * whole content.
     */
    private final Map<String, CategoryDef> categories = new ConcurrentHashMap<>();
    /**
     * Boost definitions keyed "categoryId.productId", both parts already normalized. The same key
     * is the id of an active boost and the id written to boosts.yml.
     */
    private final Map<String, BoostDef> defs = new ConcurrentHashMap<>();
    /**
     * Player UUID to that player's boosts, keyed by boost id. An expired entry can stay here for
     * up to a second until the expire task removes it, so every reader checks expired() itself. A
     * player's inner map is dropped once it is empty.
     */
    private final Map<UUID, Map<String, ActiveBoost>> active = new ConcurrentHashMap<>();
    /**
     * The save rewrites this file, and the file's previous content is moved to backupFile just
     * before the new content moves in. The backup is read only when this file is missing or cannot
     * be parsed.
     */
    private final File dataFile;
    private final File backupFile;

    /**
     * Handles of the repeating tasks. restartTasks and stopResyncTask cancel a task before
     * replacing it, so at most one of each runs.
     */
    private BukkitTask expireTask, actionBarTask, saveTask, resyncTask;
    /**
     * At most one delayed refresh per player; scheduling a new one cancels the one still waiting.
     */
    private final Map<UUID, BukkitTask> pendingPlayerRefreshTasks = new ConcurrentHashMap<>();
    /**
     * Set by every change to active boosts. Only a successful save clears it, so the five-second
     * save task keeps retrying until a write succeeds.
     */
    private volatile boolean dirty = false;
    /**
     * True after a catalogue has loaded, or after a failed reload that kept the previous one.
     * hasUsableCatalog also requires both maps to be non-empty.
     */
    private volatile boolean catalogReady = false;
    /**
     * Set when neither boosts.yml nor its backup could be read, or the data folder was
     * unavailable. While it is set, retryLoadActiveBoostsIfNeeded reloads from disk.
     */
    private volatile boolean persistenceLoadFailed = false;
    /**
     * Set by any failed save and cleared by the next successful one; retrySaveActiveBoostsIfNeeded
     * acts only while it is set.
     */
    private volatile boolean persistenceWriteFailed = false;
    /**
     * Set when persisted entries named boosts that an unusable catalogue did not contain. Those
     * entries were never loaded into active. While this flag is set, shutdown does not save, so
     * the entries stay in the file until a retry can load them.
     */
    private volatile boolean persistenceCatalogReloadPending = false;
    /**
     * Works with persistenceWriteFailed so that only the first failure in a run of failures logs
     * at severe level.
     */
    private volatile boolean persistenceWriteFailureLogged = false;

    /**
     * Runtime settings that applyRuntimeSettings copies from a BoostRuntimeSettings. They change
     * only when settings are reloaded or restored.
     */
    private boolean deathKeepBoosts;
    private String milkBehavior;
    private int autoResyncSeconds;
    private boolean actionBarEnabled;
    private String actionBarFormat;
    private int actionBarIntervalTicks;
    /**
     * Next rotation position in the action bar, per player. It is removed whenever the player's
     * boost list may have changed shape.
     */
    private final Map<UUID, Integer> actionBarIndex = new ConcurrentHashMap<>();
    /**
     * Trimmed, lower-cased world names, matched against the player's lower-cased world name.
     */
    private Set<String> disabledWorldsLower = Set.of();

    /**
     * One monitor object per player. Purchase, admin give and player refresh all synchronize on
     * the same object, so their changes to one player's boosts do not interleave.
     */
    private final Map<UUID, Object> purchaseLocks = new ConcurrentHashMap<>();

    /**
     * Copies both maps so a later reload can be undone with restoreCatalog. The copy is shallow:
     * the CategoryDef and BoostDef objects are shared, not duplicated.
     */
    BoostCatalogSnapshot snapshotCatalog() {
        return new BoostCatalogSnapshot(new LinkedHashMap<>(categories), new LinkedHashMap<>(defs), catalogReady);
    }

    /**
     * Puts a snapshot back in place and ignores null. Dynamic permissions are synced again from
     * the restored maps so they match the catalogue that is now live.
     */
    void restoreCatalog(BoostCatalogSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        categories.clear();
        categories.putAll(snapshot.categories());
        defs.clear();
        defs.putAll(snapshot.defs());
        catalogReady = snapshot.catalogReady();
        plugin.syncDynamicPermissions(categories.values(), defs.values());
    }

    /**
     * Captures the current settings, with its own copy of the world set, so restoreRuntimeSettings
     * can apply them again later.
     */
    BoostRuntimeSettings snapshotRuntimeSettings() {
        return new BoostRuntimeSettings(
                deathKeepBoosts,
                milkBehavior,
                autoResyncSeconds,
                actionBarEnabled,
                actionBarFormat,
                actionBarIntervalTicks,
                new LinkedHashSet<>(disabledWorldsLower));
    }

    /**
     * Both files live in the plugin data folder. reloadSettings runs last because it needs the
     * plugin reference, and it schedules the timers.
     */
    BoostManager(App plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "boosts.yml");
        this.backupFile = new File(plugin.getDataFolder(), "boosts.backup.yml");

        reloadSettings();
    }

    /**
     * Re-reads config and applies the result. Through applyRuntimeSettings this also restarts
     * every repeating task.
     */
    void reloadSettings() {
        applyRuntimeSettings(readRuntimeSettingsFromConfig());
    }

    /**
     * Applies a snapshot from snapshotRuntimeSettings; null leaves the current settings untouched.
     */
    void restoreRuntimeSettings(BoostRuntimeSettings settings) {
        applyRuntimeSettings(settings);
    }

    /**
     * Reads and normalizes every runtime setting into one value object without changing any field,
     * so the caller decides when the settings take effect.
     */
    private BoostRuntimeSettings readRuntimeSettingsFromConfig() {
        boolean keepOnDeath = plugin.getConfig().getBoolean("death.keep-boosts", true);

        String configuredMilkBehavior = plugin.getConfig().getString("milk.behavior", "MATCH_DEATH");
        // Null falls back to MATCH_DEATH; any other value is trimmed and upper-cased, so " keep "
        // becomes KEEP.
        configuredMilkBehavior = configuredMilkBehavior == null
                ? "MATCH_DEATH"
                : configuredMilkBehavior.trim().toUpperCase(Locale.ROOT);
        // Any value other than the three known modes logs a warning and falls back to MATCH_DEATH.
        if (!configuredMilkBehavior.equals("KEEP")
                && !configuredMilkBehavior.equals("REMOVE")
                && !configuredMilkBehavior.equals("MATCH_DEATH")) {
            plugin.getLogger().warning(plugin.prefix() + "Invalid milk.behavior: '" + configuredMilkBehavior + "'. Using MATCH_DEATH.");
            configuredMilkBehavior = "MATCH_DEATH";
        }

        // Negative values become 0, and 0 keeps the periodic rescan off.
        int configuredResyncSeconds = Math.max(0, plugin.getConfig().getInt("self-heal.rescan-interval-seconds", 0));

        boolean configuredActionBarEnabled = plugin.getConfig().getBoolean("actionbar.enabled", true);
        String configuredActionBarFormat = plugin.getConfig().getString("actionbar.format", "&b{boost}&7: &f{time}");
        // A format that Msg reports as disabled turns the action bar off entirely. A missing or
        // empty format falls back to the default and leaves the bar on.
        if (Msg.isDisabled(configuredActionBarFormat)) {
            configuredActionBarEnabled = false;
            configuredActionBarFormat = "";
        } else if (configuredActionBarFormat == null || configuredActionBarFormat.isEmpty()) {
            configuredActionBarFormat = "&b{boost}&7: &f{time}";
        }
        // The interval is clamped to 1..200 ticks, so 0 becomes 1 and 500 becomes 200.
        int configuredActionBarTicks = clampInt(plugin.getConfig().getInt("actionbar.interval-ticks", 40), 1, 200);

        // Null and blank entries are dropped, and the rest are trimmed and lower-cased so
        // isWorldDisabled ignores case.
        List<String> worlds = plugin.getConfig().getStringList("restrictions.disabled-worlds");
        Set<String> configuredWorlds = new LinkedHashSet<>();
        if (worlds != null) {
            for (String w : worlds) {
                if (w == null) continue;
                String lw = w.trim().toLowerCase(Locale.ROOT);
                if (!lw.isEmpty()) configuredWorlds.add(lw);
            }
        }

        return new BoostRuntimeSettings(
                keepOnDeath,
                configuredMilkBehavior,
                configuredResyncSeconds,
                configuredActionBarEnabled,
                configuredActionBarFormat,
                configuredActionBarTicks,
                configuredWorlds);
    }

    /**
     * The world set is copied and wrapped as unmodifiable, so later changes to the settings object
     * cannot alter it. Tasks restart only after every field is set, because the action bar task's
     * existence and period are read from these fields.
     */
    private void applyRuntimeSettings(BoostRuntimeSettings settings) {
        if (settings == null) {
            return;
        }
        deathKeepBoosts = settings.deathKeepBoosts();
        milkBehavior = settings.milkBehavior();
        autoResyncSeconds = settings.autoResyncSeconds();

        actionBarEnabled = settings.actionBarEnabled();
        actionBarFormat = settings.actionBarFormat();
        actionBarIntervalTicks = settings.actionBarIntervalTicks();
        disabledWorldsLower = Collections.unmodifiableSet(new LinkedHashSet<>(settings.disabledWorldsLower()));

        restartTasks();
        stopResyncTask();
        startResyncTask();
    }

    /**
     * Null is a no-op. An exception is logged at debug level only, so one failed cancel does not
     * stop the other tasks from being cancelled.
     */
    private void cancelRuntimeTask(BukkitTask task, String label) {
        if (task == null) {
            return;
        }
        try {
            task.cancel();
        } catch (Exception ex) {
            plugin.debug("general", "Could not cancel " + label + " task cleanly: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Cancels and recreates the three core timers; the resync task is handled separately. Expire
     * runs every 20 ticks after a one-second delay. The action bar runs only when enabled, at its
     * configured period. Save runs every 100 ticks but writes only while dirty is set.
     */
    void restartTasks() {
        cancelRuntimeTask(expireTask, "expire");
        cancelRuntimeTask(actionBarTask, "actionbar");
        cancelRuntimeTask(saveTask, "save");
        expireTask = null;
        actionBarTask = null;
        saveTask = null;

        expireTask = new BukkitRunnable() { public void run() { tickExpireAndCleanup(); } }.runTaskTimer(plugin, 20L, 20L);

        if (actionBarEnabled) {
            actionBarTask = new BukkitRunnable() { public void run() { tickActionBars(); } }
                    .runTaskTimer(plugin, Math.max(1L, actionBarIntervalTicks), Math.max(1L, actionBarIntervalTicks));
        }

        saveTask = new BukkitRunnable() { public void run() { if (dirty) saveActiveBoosts(); } }.runTaskTimer(plugin, 100L, 100L);
    }

    /**
     * Builds the new catalogue into local maps and swaps it in only at the end. A config that
     * yields no products therefore leaves the current catalogue in place via
     * handleCatalogLoadFailure. Each category and product is checked on its own: a bad entry is
     * logged and skipped instead of failing the whole load.
     */
    void loadDefinitionsFromConfig() {
        Map<String, CategoryDef> loadedCategoriesMap = new LinkedHashMap<>();
        Map<String, BoostDef> loadedDefsMap = new LinkedHashMap<>();

        ConfigurationSection cat = plugin.getConfig().getConfigurationSection("categories");
        if (cat == null) {
            handleCatalogLoadFailure("Missing categories section. The shop cannot be loaded.");
            return;
        }
        if (cat.getKeys(false).isEmpty()) {
            handleCatalogLoadFailure("The categories section is empty. The shop cannot be loaded.");
            return;
        }
        // For both limits, 0 means unlimited, and negative config values are raised to 0.
        int maxCategories = Math.max(0, plugin.getConfig().getInt("shop.max-categories", 14));
        int defaultMaxProducts = Math.max(0, plugin.getConfig().getInt("shop.max-products-per-category", 28));
        int loadedCategories = 0;

        for (String rawCat : cat.getKeys(false)) {
            // The id is normalized before it is validated, so "Fire Boost" loads as fire_boost,
            // while a key with other symbols, such as a slash, is rejected.
            String catId = normalizeConfigId(rawCat);
            if (!isSafeConfigId(catId) || RESERVED_CATEGORY_IDS.contains(catId)) {
                plugin.getLogger().warning(plugin.prefix() + "Ignored invalid category id: " + rawCat + " (use lower_snake_case, numbers and hyphens; reserved: main, confirm).");
                continue;
            }
            // Two raw keys such as "Fire Boost" and "fire_boost" normalize to the same id; the
            // first one keeps it.
            if (loadedCategoriesMap.containsKey(catId)) {
                plugin.getLogger().warning(plugin.prefix() + "Ignored duplicate category id after normalization: " + catId);
                continue;
            }
            ConfigurationSection sub = cat.getConfigurationSection(rawCat);
            // Disabled categories are skipped silently and do not count toward max-categories.
            if (sub == null || !sub.getBoolean("enabled", true)) continue;
            // The limit counts only categories that actually loaded, because loadedCategories
            // grows only after a category has proved it has products.
            if (maxCategories > 0 && loadedCategories >= maxCategories) {
                plugin.getLogger().warning(plugin.prefix() + "Ignored category '" + catId + "' because shop.max-categories=" + maxCategories + " was reached.");
                continue;
            }

            // The current layout keeps products under a products section. Without one, the
            // category is accepted only if it holds at least one subsection outside the settings
            // list, and the category section itself is then read as the product list.
            ConfigurationSection products = sub.getConfigurationSection("products");
            boolean legacyLayout = false;
            if (products == null) {
                if (!hasLegacyProductSections(sub)) {
                    plugin.getLogger().warning(plugin.prefix() + "Ignored category '" + catId + "' because it is missing a products section.");
                    continue;
                }
                products = sub;
                legacyLayout = true;
            }

            // limits.max-products wins over the flat max-products key, which wins over the
            // shop-wide default. A negative result becomes 0, which means unlimited.
            int maxProducts = Math.max(0, getInt(sub, "limits.max-products", getInt(sub, "max-products", defaultMaxProducts)));

            // The definition is built before the products are read but stored only if at least one
            // product loads.
            CategoryDef categoryDef = new CategoryDef(
                catId,
                sub.getString("name", capitalizeWords(catId)),
                resolveIconMaterial(sub, "CHEST", Material.CHEST, "categories." + rawCat + ".icon"),
                sub.getStringList("lore"),
                sub.getInt("slot", -1),
                Math.max(0, getInt(sub, "limits.max-active", getInt(sub, "max-active", 0))),
                maxProducts,
                resolveCategoryPermission(sub, catId),
                sub.getString("head-texture", ""),
                sub.getString("head-owner", "")
            );

            int loadedProducts = 0;
            for (String id : products.getKeys(false)) {
                // In the legacy layout, the category's own setting keys are siblings of its
                // products, so they are skipped here.
                if (legacyLayout && LEGACY_CATEGORY_META_KEYS.contains(id.toLowerCase(Locale.ROOT))) continue;
                // Only valid, loaded products count toward the limit, so invalid entries do not
                // use it up. Reaching the limit logs once and stops the loop.
                if (maxProducts > 0 && loadedProducts >= maxProducts) {
                    plugin.getLogger().warning(plugin.prefix() + "Ignored extra product in category '" + catId + "' because max-products=" + maxProducts + " was reached.");
                    break;
                }
                String productId = normalizeConfigId(id);
                if (!isSafeConfigId(productId)) {
                    plugin.getLogger().warning(plugin.prefix() + "Ignored invalid product id at categories." + rawCat + "." + id + " (use lower_snake_case, numbers and hyphens only; no dots or spaces).");
                    continue;
                }
                ConfigurationSection s = products.getConfigurationSection(id);
                if (s == null || !s.getBoolean("enabled", true)) continue;
                // This path is used only in log messages, and it matches the layout that was
                // actually read.
                String basePath = legacyLayout
                        ? "categories." + rawCat + "." + id
                        : "categories." + rawCat + ".products." + id;
                try {
                    String name = s.getString("name", capitalizeWords(productId));
                    // The effect must be a non-blank string; a number or a list fails here.
                    if (!s.isString("effect") || s.getString("effect", "").isBlank()) {
                        plugin.getLogger().warning(plugin.prefix() + "Ignored product at " + basePath + " because required field effect is missing or not text.");
                        continue;
                    }
                    String effectRaw = s.getString("effect", "");
                    PotionEffectType type = resolvePotionEffectType(effectRaw);
                    if (type == null) {
                        plugin.getLogger().warning(plugin.prefix() + "Invalid effect type at " + basePath + ".effect: '" + effectRaw + "'. It is not available on this server version (" + MaterialSafety.serverVersion() + ") or is misspelled. Entry ignored.");
                        continue;
                    }
                    // level is the amplifier, so 0 gives the effect's first tier. Negative values
                    // are raised to 0 with a warning.
                    int lvl = s.getInt("level", 0);
                    if (lvl < 0) { plugin.getLogger().warning(plugin.prefix() + "Negative amplifier clamped to 0 at " + basePath + ".level"); lvl = 0; }
                    // Amplifiers above 255 drop the entry unless allow-illegal-levels is true.
                    if (lvl > 255 && !plugin.getConfig().getBoolean("allow-illegal-levels", false)) {
                        plugin.getLogger().warning(plugin.prefix() + "Entry ignored at " + basePath + ".level: amplifier >255 not allowed (allow-illegal-levels=false).");
                        continue;
                    }
                    // The duration must be stored as an integer; a decimal such as 30.5 or a
                    // quoted "30" fails this check.
                    if (!s.isInt("duration-seconds")) {
                        plugin.getLogger().warning(plugin.prefix() + "Ignored product at " + basePath + " because required field duration-seconds is missing or not an integer.");
                        continue;
                    }
                    // Zero or negative durations become one second instead of dropping the
                    // product.
                    int dur = s.getInt("duration-seconds", 60);
                    if (dur <= 0) { plugin.getLogger().warning(plugin.prefix() + "Duration <=0 clamped to 1s at " + basePath + ".duration-seconds"); dur = 1; }
                    // The price may be an integer or a decimal. normalizeConfiguredPrice then
                    // turns NaN, infinities and negatives into 0, which makes the product free.
                    if (!s.isDouble("price") && !s.isInt("price")) {
                        plugin.getLogger().warning(plugin.prefix() + "Ignored product at " + basePath + " because required field price is missing or not a number.");
                        continue;
                    }
                    double price = normalizeConfiguredPrice(s.getDouble("price", 100.0), basePath + ".price");
                    List<String> lore = s.getStringList("lore");
                    // Within one category, keys collide here only when two raw product keys
                    // normalize to the same id.
                    String key = catId + "." + productId;
                    if (loadedDefsMap.containsKey(key)) {
                        plugin.getLogger().warning(plugin.prefix() + "Duplicate boost id ignored: " + key);
                        continue;
                    }
                    loadedDefsMap.put(key, new BoostDef(catId, key, name, type, lvl, dur, price, resolveIconMaterial(s, "POTION", Material.POTION, basePath + ".icon"), lore, resolveProductPermission(s, catId, productId), s.getInt("slot", -1), s.getString("head-texture", ""), s.getString("head-owner", "")));
                    loadedProducts++;
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, plugin.prefix() + "Failed to load boost at " + basePath, ex);
                }
            }
            // A category with no valid products is dropped, so the shop never lists an empty
            // category.
            if (loadedProducts <= 0) {
                plugin.getLogger().warning(plugin.prefix() + "Ignored category '" + catId + "' because it has no valid products.");
                continue;
            }
            loadedCategoriesMap.put(catId, categoryDef);
            loadedCategories++;
        }

        // The load as a whole fails only when not a single product loaded anywhere.
        if (loadedDefsMap.isEmpty()) {
            handleCatalogLoadFailure("No valid boost products were loaded. Fix config.yml before players can buy boosts.");
            return;
        }

        // The maps are cleared and refilled from the local results. The ready flag and the
        // permission sync come after, so both reflect the new content.
        categories.clear();
        categories.putAll(loadedCategoriesMap);
        defs.clear();
        defs.putAll(loadedDefsMap);
        catalogReady = true;
        plugin.syncDynamicPermissions(categories.values(), defs.values());
        plugin.debug("config", "Loaded " + categories.size() + " categories and " + defs.size() + " boost definitions.");
    }

    /**
     * With no previous products, the catalogue is emptied, marked unusable and synced to
     * permissions. With a previous catalogue, that catalogue stays and is marked ready, so active
     * boosts keep the definitions they point to.
     */
    private void handleCatalogLoadFailure(String message) {
        plugin.getLogger().severe(plugin.prefix() + message);
        if (defs.isEmpty()) {
            categories.clear();
            defs.clear();
            catalogReady = false;
            plugin.syncDynamicPermissions(categories.values(), defs.values());
            return;
        }
        catalogReady = true;
        plugin.getLogger().severe(plugin.prefix() + "Keeping the previous in-memory catalog to avoid breaking active boosts during reload.");
    }

    /**
     * True when any key outside the settings list is a section. For example, a category with an
     * icon key and a speed subsection counts as legacy.
     */
    private boolean hasLegacyProductSections(ConfigurationSection category) {
        if (category == null) {
            return false;
        }
        for (String key : category.getKeys(false)) {
            if (LEGACY_CATEGORY_META_KEYS.contains(key.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (category.getConfigurationSection(key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows only lower-case letters, digits, underscores and hyphens. The empty string fails
     * because the pattern needs at least one character.
     */
    private boolean isSafeConfigId(String id) {
        return id != null && id.matches("[a-z0-9_-]+");
    }

    /**
     * Trims, lower-cases, and turns spaces and dots into underscores, so " Speed Boost.V2 "
     * becomes "speed_boost_v2". Dots must go because boost keys join category and product with a
     * dot. Null becomes "", which isSafeConfigId rejects.
     */
    private String normalizeConfigId(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('.', '_');
    }

    /**
     * Uses the fallback when the path is absent, which lets the nested and flat keys be chained,
     * as in the max-products and max-active lookups.
     */
    private int getInt(ConfigurationSection section, String path, int fallback) {
        return section != null && section.contains(path) ? section.getInt(path, fallback) : fallback;
    }

    /**
     * When permission-required is present it decides alone: true gives the generated node and
     * false gives none. Without it, the older permission string is interpreted.
     */
    private String resolveCategoryPermission(ConfigurationSection section, String categoryId) {
        if (section != null && section.contains("permission-required")) {
            return section.getBoolean("permission-required", false) ? generatedCategoryPermission(categoryId) : "";
        }
        return resolveLegacyPermission(section == null ? "" : section.getString("permission", ""), generatedCategoryPermission(categoryId));
    }

    /**
     * Same rule as for categories, with the generated node naming both the category and the
     * product.
     */
    private String resolveProductPermission(ConfigurationSection section, String categoryId, String productId) {
        if (section != null && section.contains("permission-required")) {
            return section.getBoolean("permission-required", false) ? generatedProductPermission(categoryId, productId) : "";
        }
        return resolveLegacyPermission(section == null ? "" : section.getString("permission", ""), generatedProductPermission(categoryId, productId));
    }

    /**
     * An empty value means no permission is needed. "auto" or "default", in any case, gives the
     * generated node. Anything else is used as written.
     */
    private String resolveLegacyPermission(String raw, String generatedPermission) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        if (value.equalsIgnoreCase("auto") || value.equalsIgnoreCase("default")) return generatedPermission;
        return value;
    }

    /**
     * For example, category combat gives temp4boost.category.combat; a null id leaves the node
     * ending in the dot.
     */
    private String generatedCategoryPermission(String categoryId) {
        return "temp4boost.category." + (categoryId == null ? "" : categoryId);
    }

    /**
     * For example, product speed in category combat gives temp4boost.product.combat.speed.
     */
    private String generatedProductPermission(String categoryId, String productId) {
        return "temp4boost.product." + (categoryId == null ? "" : categoryId) + "." + (productId == null ? "" : productId);
    }

    /**
     * Config-time guard that logs the reason; safeRuntimePrice repeats the same check silently at
     * purchase time.
     */
    private double normalizeConfiguredPrice(double raw, String path) {
        if (!Double.isFinite(raw)) {
            plugin.getLogger().warning(plugin.prefix() + "Invalid price at " + path + ": value is not finite. Using 0.0.");
            return 0.0;
        }
        if (raw < 0.0) {
            plugin.getLogger().warning(plugin.prefix() + "Negative price clamped to 0 at " + path);
            return 0.0;
        }
        return raw;
    }

    /**
     * Any value that is not a finite positive number is charged as 0, so no payment is taken.
     */
    private double safeRuntimePrice(double raw) {
        return Double.isFinite(raw) && raw > 0.0 ? raw : 0.0;
    }

    /**
     * A null value uses the fallback's own name. A name that does not give a usable item logs a
     * warning and returns the fallback.
     */
    private Material resolveMaterial(String raw, Material fallback, String path) {
        String value = raw == null ? fallback.name() : raw.trim();
        Material material = MaterialSafety.matchItem(value);
        if (!MaterialSafety.isUsableItem(material)) {
            plugin.getLogger().warning(plugin.prefix() + MaterialSafety.runtimeFallbackMessage(path, value, fallback));
            return fallback;
        }
        return material;
    }

    /**
     * A non-blank head texture or head owner forces a player head icon, whatever the icon key
     * says.
     */
    private Material resolveIconMaterial(ConfigurationSection section, String defaultIcon, Material fallback, String path) {
        boolean hasHead = section != null
                && (!section.getString("head-texture", "").isBlank() || !section.getString("head-owner", "").isBlank());
        if (hasHead) {
            return Material.PLAYER_HEAD;
        }
        return resolveMaterial(section == null ? defaultIcon : section.getString("icon", defaultIcon), fallback, path);
    }

    /**
     * Hyphens and underscores both split words, so "night-vision_ii" becomes "Night Vision Ii".
     * When every part is empty, as with "__", the input is returned unchanged.
     */
    String capitalizeWords(String id) {
        if (id == null || id.isEmpty()) return "";
        String[] parts = id.replace('-', '_').split("_");
        List<String> out = new ArrayList<>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                out.add(part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.isEmpty() ? id : String.join(" ", out);
    }

    /**
     * Upper-cases the name, turns hyphens and spaces into underscores, drops any namespace before
     * the last colon, then tries the name and its alias. For example, "minecraft:jump-boost"
     * becomes JUMP_BOOST, then JUMP is tried. A trailing colon, as in "SPEED:", is kept because
     * nothing follows it.
     */
    private PotionEffectType resolvePotionEffectType(String raw) {
        if (raw == null) return null;

        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        int colonIndex = normalized.lastIndexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalized.length()) {
            normalized = normalized.substring(colonIndex + 1);
        }

        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        candidates.add(normalized);
        candidates.addAll(EFFECT_ALIASES.getOrDefault(normalized, List.of()));

        for (String candidate : candidates) {
            PotionEffectType type = PotionEffectType.getByName(candidate);
            if (type != null) return type;
        }
        return null;
    }

    /**
     * Returns the live map, not a copy, so callers see later reloads.
     */
    Map<String, BoostDef> getDefs() { return defs; }
    /**
     * The ready flag alone is not enough; both maps must also be non-empty.
     */
    boolean hasUsableCatalog() { return catalogReady && !defs.isEmpty() && !categories.isEmpty(); }
    boolean hasCriticalPersistenceFailure() { return persistenceLoadFailed; }
    boolean hasPersistenceWriteFailure() { return persistenceWriteFailed; }

    /**
     * An exact key wins. Otherwise a bare product id is matched against the ".product" ending of
     * every key, and a result is returned only when exactly one key matches. With combat.speed and
     * mining.speed both present, "speed" gives null, while "combat.speed" resolves directly.
     */
    String resolveBoostId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (defs.containsKey(normalized)) {
            return normalized;
        }
        String suffix = ("." + normalized);
        String match = null;
        for (String id : defs.keySet()) {
            if (!id.endsWith(suffix)) {
                continue;
            }
            if (match != null) {
                return null;
            }
            match = id;
        }
        return match;
    }

    Map<String, CategoryDef> getCategories() { return categories; }
    CategoryDef getCategory(String id) { return id == null ? null : categories.get(id); }

    /**
     * Categories with a slot come first, ordered by slot. Negative slots, including the -1
     * default, sort after them, then by lower-cased name, then by id for a stable order.
     */
    List<CategoryDef> getSortedCategories() {
        List<CategoryDef> out = new ArrayList<>(categories.values());
        out.sort(Comparator.comparingInt((CategoryDef c) -> c.slot < 0 ? Integer.MAX_VALUE : c.slot)
                .thenComparing(c -> c.displayName.toLowerCase(Locale.ROOT))
                .thenComparing(c -> c.id));
        return out;
    }

    /**
     * Compares category ids case-insensitively.
     */
    int countProductsInCategory(String categoryId) {
        int count = 0;
        for (BoostDef def : defs.values()) {
            if (def != null && def.category.equalsIgnoreCase(categoryId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Paid and free split on price above 0, so every product falls into exactly one of the two
     * counts.
     */
    int getPaidProductCount() {
        int count = 0;
        for (BoostDef def : defs.values()) {
            if (def != null && def.price > 0.0) {
                count++;
            }
        }
        return count;
    }

    int getFreeProductCount() {
        int count = 0;
        for (BoostDef def : defs.values()) {
            if (def != null && def.price <= 0.0) {
                count++;
            }
        }
        return count;
    }

    /**
     * A category counts as protected when its resolved permission string is non-empty.
     */
    int getProtectedCategoryCount() {
        int count = 0;
        for (CategoryDef category : categories.values()) {
            if (category != null && !category.permission.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    int getProtectedProductCount() {
        int count = 0;
        for (BoostDef def : defs.values()) {
            if (def != null && !def.permission.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts only unexpired entries that have a definition; a null map or null category id gives
     * 0.
     */
    private long countActiveInCategory(Map<String, ActiveBoost> map, String categoryId) {
        if (map == null || categoryId == null) return 0L;
        long count = 0L;
        for (ActiveBoost ab : map.values()) {
            if (ab == null || ab.expired()) continue;
            if (ab.def != null && categoryId.equalsIgnoreCase(ab.def.category)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Expired entries that have not yet been removed are not counted.
     */
    int countActiveBoosts(UUID uuid) {
        Map<String, ActiveBoost> map = active.get(uuid);
        if (map == null || map.isEmpty()) return 0;
        int count = 0;
        for (ActiveBoost ab : map.values()) {
            if (ab != null && !ab.expired()) count++;
        }
        return count;
    }

    int countActiveInCategory(UUID uuid, String categoryId) {
        return (int) countActiveInCategory(active.get(uuid), categoryId);
    }

    /**
     * Returns null for an entry that has expired but is still waiting for the expire task to
     * remove it.
     */
    ActiveBoost getActiveBoost(UUID uuid, String boostId) {
        if (uuid == null || boostId == null) return null;
        Map<String, ActiveBoost> map = active.get(uuid);
        if (map == null) return null;
        ActiveBoost ab = map.get(boostId);
        return (ab == null || ab.expired()) ? null : ab;
    }

    /**
     * The boost's own id is excluded, so buying the same boost again is not reported as a conflict
     * with itself.
     */
    ActiveBoost getActiveSameEffect(UUID uuid, BoostDef def) {
        if (uuid == null || def == null) return null;
        return findActiveSameEffect(active.get(uuid), def, def.id);
    }

    /**
     * Returns the first unexpired boost, in map iteration order, whose effect type equals the
     * given one; the entry under excludeId is skipped case-insensitively.
     */
    private ActiveBoost findActiveSameEffect(Map<String, ActiveBoost> map, BoostDef def, String excludeId) {
        if (map == null || map.isEmpty() || def == null || def.type == null) return null;
        for (Map.Entry<String, ActiveBoost> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(excludeId)) continue;
            ActiveBoost ab = entry.getValue();
            if (ab == null || ab.expired() || ab.def == null || ab.def.type == null) continue;
            if (ab.def.type.equals(def.type)) return ab;
        }
        return null;
    }

    /**
     * Blocks buying when the player already has this effect from a source other than a managed
     * boost. The check can be turned off in config, and an effect reporting duration 0 is ignored.
     */
    boolean hasBlockingExistingPotionEffect(Player p, BoostDef def) {
        if (p == null || def == null || def.type == null) return false;
        if (!plugin.getConfig().getBoolean("same-effect.block-existing-potion-effects", true)) return false;

        PotionEffect current = p.getPotionEffect(def.type);
        if (current == null || current.getDuration() == 0) return false;

        // If any active managed boost has the same type, the effect is taken to be that boost's,
        // and it does not block.
        return !hasKnownActiveEffect(active.get(p.getUniqueId()), def.type);
    }

    private boolean hasKnownActiveEffect(Map<String, ActiveBoost> map, PotionEffectType type) {
        if (map == null || map.isEmpty() || type == null) return false;
        for (ActiveBoost ab : map.values()) {
            if (ab == null || ab.expired() || ab.def == null || ab.def.type == null) continue;
            if (ab.def.type.equals(type)) return true;
        }
        return false;
    }

    /**
     * Returns the live inner map, or an immutable empty map for a player with no boosts.
     */
    Map<String, ActiveBoost> getActiveBoosts(UUID uuid) {
        Map<String, ActiveBoost> m = active.get(uuid);
        return m == null ? Map.of() : m;
    }

    /** The player's unexpired boosts, soonest ending first. */
    List<ActiveBoost> getActiveBoostsSoonestFirst(UUID uuid) {
        List<ActiveBoost> list = new ArrayList<>();
        for (ActiveBoost ab : getActiveBoosts(uuid).values()) {
            if (ab != null && !ab.expired() && ab.def != null) list.add(ab);
        }
        list.sort(Comparator.comparingLong(ActiveBoost::remainingMs));
        return list;
    }

    /**
     * Synchronized with loading and the retries. Writes each unexpired boost under its player's
     * UUID. dirty is cleared only when the file write succeeds, and refreshRuntimeModeNow runs on
     * every outcome.
     */
    synchronized boolean saveActiveBoosts() {
        if (!plugin.ensureDataFolderAvailable("active boost save", false)) {
            notePersistenceWriteFailure(plugin.prefix() + "Active boosts could not be saved because the plugin data folder is unavailable.", null);
            plugin.refreshRuntimeModeNow();
            return false;
        }
        try {
            YamlConfiguration y = new YamlConfiguration();
            for (Map.Entry<UUID, Map<String, ActiveBoost>> en : active.entrySet()) {
                UUID u = en.getKey();
                Map<String, ActiveBoost> map = en.getValue();
                // Players with no entries get no section. A player whose entries have all expired
                // still gets a section with nothing in it.
                if (map == null || map.isEmpty()) continue;

                ConfigurationSection sec = y.createSection(u.toString());
                for (Map.Entry<String, ActiveBoost> e : map.entrySet()) {
                    ActiveBoost ab = e.getValue();
                    if (ab == null || ab.expired()) continue;
                    // Boost ids contain a dot, which YAML would read as a path separator and nest.
                    // The key is therefore URL-safe Base64 of the id, and the real id is stored as
                    // a value next to the expiry.
                    String storageKey = encodeBoostStorageKey(e.getKey());
                    sec.set(storageKey + ".id", e.getKey());
                    sec.set(storageKey + ".expire", ab.expireEpoch);
                }
            }
            // Only a completed write counts as recovery. A false return records a failure, which
            // retrySaveActiveBoostsIfNeeded can act on later.
            if (atomicSave(y, dataFile, backupFile)) {
                dirty = false;
                notePersistenceWriteRecovery();
                return true;
            }
            notePersistenceWriteFailure(plugin.prefix() + "Failed to save active boosts safely.", null);
            return false;
        } catch (Exception ex) {
            notePersistenceWriteFailure(plugin.prefix() + "Error saving active boosts", ex);
            return false;
        } finally {
            plugin.refreshRuntimeModeNow();
        }
    }

    /**
     * firstFailure is true when no failure is recorded yet or it has not been logged. That failure
     * is logged at severe level, with the stack when there is one. Later failures go to debug with
     * the exception class only.
     */
    private void notePersistenceWriteFailure(String message, Throwable cause) {
        boolean firstFailure = !persistenceWriteFailed || !persistenceWriteFailureLogged;
        persistenceWriteFailed = true;
        persistenceWriteFailureLogged = true;
        if (firstFailure) {
            if (cause == null) {
                plugin.getLogger().severe(message);
            } else {
                plugin.getLogger().log(Level.SEVERE, message, cause);
            }
            return;
        }
        String detail = cause == null ? "" : " (" + cause.getClass().getSimpleName() + ")";
        plugin.debug("persistence", message + detail);
    }

    /**
     * Logs recovery only when a failure had been recorded, then resets both flags.
     */
    private void notePersistenceWriteRecovery() {
        if (persistenceWriteFailed || persistenceWriteFailureLogged) {
            plugin.getLogger().info(plugin.prefix() + "Active boost persistence recovered.");
        }
        persistenceWriteFailed = false;
        persistenceWriteFailureLogged = false;
    }

    /**
     * Steps in order: reset the flags, check the folder, read the primary or fall back to the
     * backup, load each player, trim same-effect duplicates, reapply effects, then rewrite when
     * cleanup is needed and allowed. When neither file exists, this is a fresh start and is not
     * treated as a failure.
     */
    synchronized void loadActiveBoosts() {
        persistenceLoadFailed = false;
        persistenceCatalogReloadPending = false;
        if (!plugin.ensureDataFolderAvailable("active boost load", false)) {
            persistenceLoadFailed = true;
            plugin.refreshRuntimeModeNow();
            return;
        }
        if (!dataFile.exists() && !backupFile.exists()) {
            return;
        }

        YamlConfiguration y = null;
        boolean primaryReadFailed = false;
        try {
            if (dataFile.exists()) {
                y = loadYamlStrict(dataFile);
            }
        } catch (Exception ex) {
            primaryReadFailed = true;
            plugin.getLogger().log(Level.SEVERE, plugin.prefix() + "Failed to read boosts.yml, attempting backup.", ex);
        }
        // The backup is tried only when the primary was missing or failed to parse, never to
        // replace a primary that loaded.
        if (y == null && (primaryReadFailed || !dataFile.exists())) {
            try {
                if (backupFile.exists()) {
                    plugin.getLogger().warning(plugin.prefix() + "Loading boosts from backup file: " + backupFile.getName());
                    y = loadYamlStrict(backupFile);
                }
            } catch (Exception ex) {
                persistenceLoadFailed = true;
                plugin.getLogger().log(Level.SEVERE, plugin.prefix() + "Failed to read backup boosts file.", ex);
                return;
            }
        }
        // Getting here while a file exists means the primary failed and no backup was present, so
        // the load is marked failed and can be retried.
        if (y == null) {
            persistenceLoadFailed = dataFile.exists() || backupFile.exists();
            return;
        }

        int loaded = 0;
        int skipped = 0;
        int expired = 0;
        int deferredUnknown = 0;
        boolean rewriteNeeded = false;
        // Taken once, before any entry is read. While the catalogue is unusable, unknown ids are
        // deferred instead of being counted as invalid.
        boolean catalogReliable = hasUsableCatalog();
        for (String uid : y.getKeys(false)) {
            try {
                UUID u = UUID.fromString(uid);
                ConfigurationSection sec = y.getConfigurationSection(uid);
                if (sec == null) {
                    skipped++;
                    continue;
                }

                // The counts come back as loaded, skipped, legacy, expired and deferred. Any
                // legacy entry means the file uses the old layout and should be rewritten.
                int[] counts = loadPersistedEntries(u, sec, "", catalogReliable);
                loaded += counts[0];
                skipped += counts[1];
                expired += counts[3];
                deferredUnknown += counts[4];
                if (counts[2] > 0) {
                    rewriteNeeded = true;
                }
            } catch (Exception ex) {
                // A key that is not a valid UUID throws in fromString and counts as one skipped
                // entry.
                skipped++;
            }
        }
        if (skipped > 0) {
            plugin.getLogger().warning(plugin.prefix() + "Skipped " + skipped + " invalid or unknown persisted boost entries while loading boosts.yml.");
        }
        if (deferredUnknown > 0) {
            // Deferred entries only occur with an unreliable catalogue, so this sets the pending
            // flag that makes a later retry reload the file.
            persistenceCatalogReloadPending = !catalogReliable;
            plugin.getLogger().warning(plugin.prefix() + "Preserved " + deferredUnknown + " persisted boost entr" + (deferredUnknown == 1 ? "y" : "ies") + " because the boost catalog is not usable yet. They were not rewritten.");
        }
        if (expired > 0) {
            plugin.debug("persistence", "Skipped " + expired + " expired persisted boost entries while loading boosts.yml.");
        }
        plugin.debug("persistence", "Restored " + loaded + " active boosts for " + active.size() + " players.");

        // The file may hold several boosts of one effect type written under other settings, so the
        // extras are trimmed before any effect is applied.
        int duplicateSameEffect = enforceSameEffectPolicyOnActiveBoosts("load");
        for (UUID u : active.keySet()) {
            restoreEffects(u);
        }
        // A rewrite drops skipped, expired, legacy-layout and duplicate entries. It is allowed
        // only with a usable catalogue and nothing deferred, because deferred entries are not in
        // active and a rewrite would erase them from disk.
        boolean allowRewrite = catalogReliable && deferredUnknown == 0;
        if (!allowRewrite && (rewriteNeeded || skipped > 0 || expired > 0 || duplicateSameEffect > 0)) {
            plugin.debug("persistence", "Skipped boosts.yml cleanup rewrite because the current catalog is not reliable yet.");
        }
        if (allowRewrite && (rewriteNeeded || skipped > 0 || expired > 0 || duplicateSameEffect > 0)) {
            dirty = true;
            saveActiveBoosts();
        }
    }

    /**
     * Runs only after a failed load or a deferral. It clears the in-memory boosts and rotation
     * state, then reloads, so the file's content replaces whatever the map held.
     */
    synchronized void retryLoadActiveBoostsIfNeeded() {
        if (!persistenceLoadFailed && !persistenceCatalogReloadPending) {
            return;
        }
        if (persistenceCatalogReloadPending) {
            plugin.debug("persistence", "Retrying persisted boost load after catalog recovery.");
        }
        active.clear();
        actionBarIndex.clear();
        dirty = false;
        loadActiveBoosts();
    }

    /**
     * Acts only while a previous save has failed; a successful save clears the flag.
     */
    synchronized void retrySaveActiveBoostsIfNeeded() {
        if (!persistenceWriteFailed) {
            return;
        }
        saveActiveBoosts();
    }

    private String encodeBoostStorageKey(String id) {
        String safe = Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
        return "boost_" + safe;
    }

    /**
     * Walks the section tree. An entry with an id field is the current format. A section with
     * expire but no id is the legacy format, whose dotted boost id made YAML nest it: joining the
     * keys on the path rebuilds the id, so combat then speed then expire gives "combat.speed". Any
     * other section is searched one level deeper with its key added to the prefix.
     */
    private int[] loadPersistedEntries(UUID uuid, ConfigurationSection section, String prefix, boolean catalogReliable) {
        int loaded = 0;
        int skipped = 0;
        int legacy = 0;
        int expired = 0;
        int deferredUnknown = 0;
        for (String key : section.getKeys(false)) {
            ConfigurationSection child = section.getConfigurationSection(key);
            // Scalar values at this level are ignored and not counted as skipped.
            if (child == null) {
                continue;
            }

            String explicitId = child.getString("id", "");
            if (!explicitId.isBlank()) {
                PersistedBoostLoadResult result =
                        loadPersistedBoost(uuid, explicitId.trim(), child.getLong("expire", 0L), catalogReliable);
                if (result == PersistedBoostLoadResult.LOADED) {
                    loaded++;
                } else if (result == PersistedBoostLoadResult.EXPIRED) {
                    expired++;
                } else if (result == PersistedBoostLoadResult.DEFERRED_UNKNOWN_DEF) {
                    deferredUnknown++;
                } else {
                    skipped++;
                }
                continue;
            }

            if (child.contains("expire")) {
                String legacyId = prefix + key;
                PersistedBoostLoadResult result =
                        loadPersistedBoost(uuid, legacyId, child.getLong("expire", 0L), catalogReliable);
                if (result == PersistedBoostLoadResult.LOADED) {
                    loaded++;
                } else if (result == PersistedBoostLoadResult.EXPIRED) {
                    expired++;
                } else if (result == PersistedBoostLoadResult.DEFERRED_UNKNOWN_DEF) {
                    deferredUnknown++;
                } else {
                    skipped++;
                }
                // Counted as legacy whatever the outcome, so the caller rewrites the file into the
                // encoded-key format.
                legacy++;
                continue;
            }

            int[] nested = loadPersistedEntries(uuid, child, prefix + key + ".", catalogReliable);
            loaded += nested[0];
            skipped += nested[1];
            legacy += nested[2];
            expired += nested[3];
            deferredUnknown += nested[4];
        }
        // Same index order the caller reads: loaded, skipped, legacy, expired, deferred.
        return new int[] { loaded, skipped, legacy, expired, deferredUnknown };
    }

    /**
     * Expiry is checked before the definition is, so expired entries are dropped even when their
     * definition is gone.
     */
    private PersistedBoostLoadResult loadPersistedBoost(UUID uuid, String id, long expireEpoch, boolean catalogReliable) {
        BoostDef def = defs.get(id);
        // An entry expiring exactly now already counts as expired.
        if (expireEpoch <= TimeSafety.now()) {
            return PersistedBoostLoadResult.EXPIRED;
        }
        if (def == null) {
            return catalogReliable
                    ? PersistedBoostLoadResult.UNKNOWN_DEF
                    : PersistedBoostLoadResult.DEFERRED_UNKNOWN_DEF;
        }
        // Each entry is rebuilt from the current definition and its stored expiry, and a later
        // duplicate id overwrites an earlier one.
        active.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(id, new ActiveBoost(def, expireEpoch));
        return PersistedBoostLoadResult.LOADED;
    }

    /**
     * Calls load directly, so read and YAML syntax errors reach the caller, which uses them to
     * switch to the backup.
     */
    private YamlConfiguration loadYamlStrict(File file) throws Exception {
        YamlConfiguration yml = new YamlConfiguration();
        yml.load(file);
        return yml;
    }

    /**
     * Writes the full content to a .tmp file first, then moves the current target to the backup,
     * then moves the tmp file over the target, atomically where the file system allows. When both
     * moves fail and the target is gone, the backup is copied back. Any error ends in a logged
     * false.
     */
    private boolean atomicSave(YamlConfiguration yml, File target, File backup) {
        try {
            File dir = target.getParentFile();
            if (!dir.exists()) dir.mkdirs();

            File tmp = new File(dir, target.getName() + ".tmp");
            yml.save(tmp);

            boolean rotatedBackup = false;
            if (target.exists()) {
                try {
                    // If the backup cannot be rotated, only a warning is logged; the save
                    // continues without a fresh backup.
                    Files.move(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    rotatedBackup = true;
                } catch (Exception ex) {
                    plugin.getLogger().warning(plugin.prefix() + "Could not rotate backup for " + target.getName() + ": " + ex.getClass().getSimpleName());
                }
            }
            try {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ex) {
                // Fallback for file systems that reject ATOMIC_MOVE: a plain replacing move.
                try {
                    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception replaceEx) {
                    // Restores from the backup only when this call itself moved the old file there
                    // and nothing now sits at the target.
                    if (!target.exists() && rotatedBackup && backup.exists()) {
                        try {
                            Files.copy(backup.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            plugin.getLogger().warning(plugin.prefix() + "Restored the previous " + target.getName() + " after a failed atomic save.");
                        } catch (Exception restoreEx) {
                            plugin.getLogger().severe(plugin.prefix() + "Could not restore " + target.getName() + " from backup after a failed save: " + restoreEx.getClass().getSimpleName());
                        }
                    }
                    throw replaceEx;
                }
            }
            return true;
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, plugin.prefix() + "Failed to save " + target.getName(), ex);
            return false;
        }
    }

    /**
     * After a catalogue reload, points each active boost at the new definition with the same id,
     * so a changed amplifier, name or category takes effect. Boosts whose id vanished or whose
     * effect type changed are removed, and for online players their effect passes to another boost
     * or is cleaned up. The same-effect policy then runs, and the file is saved if anything is
     * dirty.
     */
    void remapActiveBoostsToCurrentDefinitions() {
        int removed = 0;
        int updated = 0;
        List<UUID> emptyPlayers = new ArrayList<>();

        for (Map.Entry<UUID, Map<String, ActiveBoost>> en : active.entrySet()) {
            UUID uuid = en.getKey();
            Map<String, ActiveBoost> map = en.getValue();
            if (map == null || map.isEmpty()) {
                emptyPlayers.add(uuid);
                continue;
            }

            List<String> toRemove = new ArrayList<>();
            for (Map.Entry<String, ActiveBoost> e : map.entrySet()) {
                String id = e.getKey();
                ActiveBoost ab = e.getValue();
                // Null entries are removed without counting toward the removed total.
                if (ab == null) {
                    toRemove.add(id);
                    continue;
                }

                BoostDef nowDef = defs.get(id);
                if (nowDef == null) {
                    toRemove.add(id);
                    removed++;
                    continue;
                }

                // A boost whose effect changed, for example from speed to haste, is dropped
                // instead of switching effect partway through its timer.
                if (ab.def != null && ab.def.type != null && nowDef.type != null && ab.def.type != nowDef.type) {
                    toRemove.add(id);
                    removed++;
                    continue;
                }

                // The expiry is kept and only the definition is swapped, so a new duration takes
                // effect only at the next purchase or stack.
                if (ab.def != nowDef) {
                    ab.def = nowDef;
                    updated++;
                }
            }

            if (!toRemove.isEmpty()) {
                Player p = Bukkit.getPlayer(uuid);
                Set<PotionEffectType> affectedTypes = new HashSet<>();
                Map<PotionEffectType, ActiveBoost> removedByType = new HashMap<>();
                for (String id : toRemove) {
                    ActiveBoost ab = map.remove(id);
                    if (ab != null && ab.def != null && ab.def.type != null) {
                        affectedTypes.add(ab.def.type);
                        // Only the strongest removed boost of each type is kept as a reference.
                        // refreshEffectAfterRemoval uses it to judge whether the effect on the
                        // player belongs to that boost.
                        removedByType.put(ab.def.type, chooseBetterBoost(removedByType.get(ab.def.type), ab));
                    }
                }
                // For offline players, only the map changes; their effects are brought in line by
                // the join refresh.
                if (p != null && p.isOnline()) {
                    for (PotionEffectType type : affectedTypes) {
                        refreshEffectAfterRemoval(uuid, type, removedByType.get(type));
                    }
                }
                dirty = true;
            }

            if (map.isEmpty()) {
                emptyPlayers.add(uuid);
            }
        }

        for (UUID u : emptyPlayers) {
            active.remove(u);
            actionBarIndex.remove(u);
        }

        enforceSameEffectPolicyOnActiveBoosts("reload");

        if (removed > 0) {
            plugin.getLogger().warning(plugin.prefix() + "Removed " + removed + " active boosts due to missing/changed definitions during reload.");
        }
        if (updated > 0) {
            plugin.debug("config", "Updated " + updated + " active boost definitions during reload.");
        }
        // dirty may also have been set earlier by other changes, and those are saved here too.
        if (dirty) {
            saveActiveBoosts();
        }
    }

    /**
     * Does nothing when same-effect.block-different-boosts is false. Otherwise it keeps one boost
     * per effect type for each player and removes the rest. For example, amplifier 1 with 2
     * minutes left beats amplifier 0 with 10 minutes. Returns how many were removed;
     * loadActiveBoosts uses that count to decide on a rewrite.
     */
    private int enforceSameEffectPolicyOnActiveBoosts(String source) {
        if (!plugin.getConfig().getBoolean("same-effect.block-different-boosts", true)) {
            return 0;
        }

        int removed = 0;
        List<UUID> emptyPlayers = new ArrayList<>();

        for (Map.Entry<UUID, Map<String, ActiveBoost>> en : active.entrySet()) {
            UUID uuid = en.getKey();
            Map<String, ActiveBoost> map = en.getValue();
            if (map == null || map.isEmpty()) {
                emptyPlayers.add(uuid);
                continue;
            }

            // The first pass picks the winner of each type and the second removes the others, so
            // the map is not changed while winners are still being chosen.
            Map<PotionEffectType, String> bestIds = new HashMap<>();
            Map<PotionEffectType, ActiveBoost> bestBoosts = new HashMap<>();
            for (Map.Entry<String, ActiveBoost> entry : map.entrySet()) {
                ActiveBoost ab = entry.getValue();
                if (ab == null || ab.expired() || ab.def == null || ab.def.type == null) continue;
                PotionEffectType type = ab.def.type;
                ActiveBoost current = bestBoosts.get(type);
                ActiveBoost better = chooseBetterBoost(current, ab);
                if (better == ab) {
                    bestBoosts.put(type, ab);
                    bestIds.put(type, entry.getKey());
                }
            }

            List<String> toRemove = new ArrayList<>();
            Set<PotionEffectType> affectedTypes = new HashSet<>();
            for (Map.Entry<String, ActiveBoost> entry : map.entrySet()) {
                ActiveBoost ab = entry.getValue();
                if (ab == null || ab.expired() || ab.def == null || ab.def.type == null) continue;
                String bestId = bestIds.get(ab.def.type);
                // Compares ids rather than objects, so the winner's own entry is never removed.
                // Expired entries are left for the expire task.
                if (bestId != null && !bestId.equals(entry.getKey())) {
                    toRemove.add(entry.getKey());
                    affectedTypes.add(ab.def.type);
                }
            }

            if (!toRemove.isEmpty()) {
                Map<PotionEffectType, ActiveBoost> removedByType = new HashMap<>();
                for (String id : toRemove) {
                    ActiveBoost removedBoost = map.remove(id);
                    if (removedBoost != null && removedBoost.def != null && removedBoost.def.type != null) {
                        removedByType.put(removedBoost.def.type, chooseBetterBoost(removedByType.get(removedBoost.def.type), removedBoost));
                    }
                }
                // The removed count feeds the log message and the dirty flag; effects are
                // refreshed only for online players.
                removed += toRemove.size();
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    for (PotionEffectType type : affectedTypes) {
                        refreshEffectAfterRemoval(uuid, type, removedByType.get(type));
                    }
                }
                if (map.isEmpty()) {
                    emptyPlayers.add(uuid);
                }
            }
        }

        for (UUID uuid : emptyPlayers) {
            active.remove(uuid);
            actionBarIndex.remove(uuid);
        }

        if (removed > 0) {
            dirty = true;
            plugin.getLogger().warning(plugin.prefix() + "Removed " + removed + " duplicate active boost(s) with the same effect during " + source + ".");
        }
        return removed;
    }

    /**
     * Runs every second. Removes null and expired entries for all players, online or not, so a
     * boost's time keeps running while its owner is offline. For online players, each affected
     * effect type passes to the next best boost or is removed. Only dirty is set; the save task
     * does the write.
     */
    private void tickExpireAndCleanup() {
        boolean changed = false;
        List<UUID> emptyPlayers = new ArrayList<>();

        for (Map.Entry<UUID, Map<String, ActiveBoost>> en : active.entrySet()) {
            UUID uuid = en.getKey();
            Map<String, ActiveBoost> map = en.getValue();
            if (map == null || map.isEmpty()) {
                emptyPlayers.add(uuid);
                continue;
            }

            List<String> expiredIds = new ArrayList<>();
            for (Map.Entry<String, ActiveBoost> e : map.entrySet()) {
                ActiveBoost ab = e.getValue();
                if (ab == null || ab.expired()) {
                    expiredIds.add(e.getKey());
                }
            }

            if (!expiredIds.isEmpty()) {
                Player p = Bukkit.getPlayer(uuid);
                Set<PotionEffectType> affectedTypes = new HashSet<>();
                Map<PotionEffectType, ActiveBoost> removedByType = new HashMap<>();
                for (String id : expiredIds) {
                    ActiveBoost ab = map.remove(id);
                    if (ab != null && ab.def != null && ab.def.type != null) {
                        affectedTypes.add(ab.def.type);
                        removedByType.put(ab.def.type, chooseBetterBoost(removedByType.get(ab.def.type), ab));
                    }
                }
                if (p != null && p.isOnline()) {
                    for (PotionEffectType type : affectedTypes) {
                        refreshEffectAfterRemoval(uuid, type, removedByType.get(type));
                    }
                }
                changed = true;
            }

            if (map.isEmpty()) {
                emptyPlayers.add(uuid);
            }
        }

        for (UUID u : emptyPlayers) {
            active.remove(u);
            actionBarIndex.remove(u);
        }

        if (changed) {
            dirty = true;
        }
    }

    /**
     * The period in ticks is seconds × 20, so 30 seconds gives 600 ticks, and the first run comes
     * after one full period. 0 or less leaves the task off.
     */
    void startResyncTask() {
        stopResyncTask();
        if (autoResyncSeconds <= 0) return;
        resyncTask = new BukkitRunnable() { @Override public void run() { resyncAll(); } }
                .runTaskTimer(plugin, autoResyncSeconds * 20L, autoResyncSeconds * 20L);
        plugin.debug("resync", "Started auto-resync every " + autoResyncSeconds + "s");
    }

    /**
     * Exceptions from cancel are ignored, and the handle is cleared either way.
     */
    void stopResyncTask() {
        if (resyncTask != null) {
            try { resyncTask.cancel(); } catch (Exception ignored) {}
            resyncTask = null;
        }
    }

    /**
     * KEEP reapplies a missing effect and REMOVE drops the boost. MATCH_DEATH follows
     * death.keep-boosts, so a server that keeps boosts on death also restores them when the effect
     * is lost another way.
     */
    private boolean shouldKeepWhenEffectsMissing() {
        if (milkBehavior.equalsIgnoreCase("KEEP")) return true;
        if (milkBehavior.equalsIgnoreCase("REMOVE")) return false;
        return deathKeepBoosts;
    }

    /**
     * For each online player, compares the best managed boost of each effect type with the effect
     * actually present. A missing, weaker or noticeably shorter effect is either reapplied or
     * causes every boost of that type to be dropped, following shouldKeepWhenEffectsMissing. A
     * stronger effect from elsewhere is left alone, and offline players are skipped.
     */
    void resyncAll() {
        boolean keep = shouldKeepWhenEffectsMissing();
        for (Map.Entry<UUID, Map<String, ActiveBoost>> en : active.entrySet()) {
            UUID uuid = en.getKey();
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || !p.isOnline()) continue;
            Map<String, ActiveBoost> map = en.getValue();
            if (map == null || map.isEmpty()) continue;

            List<String> toRemove = new ArrayList<>();
            Map<PotionEffectType, ActiveBoost> expected = new HashMap<>();
            Map<PotionEffectType, ActiveBoost> removedByType = new HashMap<>();

            for (Map.Entry<String, ActiveBoost> e : map.entrySet()) {
                ActiveBoost ab = e.getValue();
                if (ab == null) {
                    toRemove.add(e.getKey());
                    continue;
                }
                if (ab.expired()) {
                    toRemove.add(e.getKey());
                    continue;
                }
                if (ab.def == null || ab.def.type == null) {
                    toRemove.add(e.getKey());
                    continue;
                }
                // Only the strongest boost of each type is compared, because it alone decides what
                // the player should have.
                expected.put(ab.def.type, chooseBetterBoost(expected.get(ab.def.type), ab));
            }

            Set<PotionEffectType> typesToRemove = new HashSet<>();
            for (Map.Entry<PotionEffectType, ActiveBoost> expectedEntry : expected.entrySet()) {
                PotionEffectType type = expectedEntry.getKey();
                ActiveBoost ab = expectedEntry.getValue();
                PotionEffect current = p.getPotionEffect(type);
                if (current == null) {
                    if (keep) {
                        syncBoostEffectIfNeeded(p, ab);
                        plugin.debug("resync", "Resync reapplied missing effect for " + p.getName() + " -> " + ab.def.id);
                    } else {
                        typesToRemove.add(type);
                        plugin.debug("resync", "Resync removed boost due to missing effect policy for " + p.getName() + " -> " + ab.def.id);
                    }
                    continue;
                } else if (current.getAmplifier() < ab.def.amplifier) {
                    if (keep) {
                        syncBoostEffectIfNeeded(p, ab);
                        plugin.debug("resync", "Resync corrected amplifier for " + p.getName() + " -> " + ab.def.id);
                    } else {
                        typesToRemove.add(type);
                        plugin.debug("resync", "Resync removed boost due to amplifier mismatch policy for " + p.getName() + " -> " + ab.def.id);
                    }
                    continue;
                } else if (current.getAmplifier() > ab.def.amplifier) {
                    plugin.debug("resync", "Resync preserved stronger external effect for " + p.getName() + " -> " + ab.def.id);
                    continue;
                }

                int expectedTicks = remainingTicks(ab);
                // Example: with 2000 ticks left, an effect showing 1900 gives 1960 < 2000 and
                // counts as shortened; at 1950, 2010 is not below 2000, so nothing happens.
                if (current.getDuration() + EFFECT_DURATION_TOLERANCE_TICKS < expectedTicks) {
                    if (keep) {
                        syncBoostEffectIfNeeded(p, ab);
                        plugin.debug("resync", "Resync restored shortened effect for " + p.getName() + " -> " + ab.def.id);
                    } else {
                        typesToRemove.add(type);
                        plugin.debug("resync", "Resync removed boost due to shortened effect policy for " + p.getName() + " -> " + ab.def.id);
                    }
                }
            }

            if (!typesToRemove.isEmpty()) {
                // Dropping a type removes every boost of that type, not just the strongest one.
                for (Map.Entry<String, ActiveBoost> e : map.entrySet()) {
                    ActiveBoost ab = e.getValue();
                    if (ab != null && ab.def != null && typesToRemove.contains(ab.def.type)) {
                        toRemove.add(e.getKey());
                        removedByType.put(ab.def.type, chooseBetterBoost(removedByType.get(ab.def.type), ab));
                    }
                }
            }

            if (!toRemove.isEmpty()) {
                for (String id : toRemove) map.remove(id);
                // Entries are removed first, so each refresh finds no remaining boost of that type
                // and removes the effect unless shouldPreserveCurrentEffect keeps it.
                for (Map.Entry<PotionEffectType, ActiveBoost> removedEntry : removedByType.entrySet()) {
                    refreshEffectAfterRemoval(uuid, removedEntry.getKey(), removedEntry.getValue());
                }
                if (map.isEmpty()) {
                    active.remove(uuid);
                    actionBarIndex.remove(uuid);
                }
                dirty = true;
            }
        }
    }

    /**
     * Converts the remaining milliseconds to ticks at 50 ms per tick, at least 1 and capped at
     * Integer.MAX_VALUE: 2500 ms gives 50 ticks and 30 ms gives 1. Particle and icon visibility
     * are read from config on every call. Nothing is applied once the time has run out.
     */
    private void applyBoostRemaining(Player p, ActiveBoost ab) {
        long remain = ab.remainingMs();
        if (remain <= 0L) return;
        long rawTicks = Math.max(1L, remain / 50L);
        int ticks = rawTicks > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rawTicks;

        PotionEffect effect = new PotionEffect(
                ab.def.type,
                ticks,
                ab.def.amplifier,
                false,
                plugin.getConfig().getBoolean("particles", true),
                plugin.getConfig().getBoolean("icons", true)
        );
        boolean applied = p.addPotionEffect(effect, true);
        // A rejected effect is logged only at debug level; the boost entry stays active.
        if (!applied) {
            plugin.debug("resync", "Bukkit rejected potion effect application for " + p.getName() + " -> " + ab.def.id);
        }
    }

    /**
     * Same conversion as applyBoostRemaining, returning 0 for null or when the time has run out.
     */
    private int remainingTicks(ActiveBoost ab) {
        if (ab == null) return 0;
        long remain = ab.remainingMs();
        if (remain <= 0L) return 0;
        long rawTicks = Math.max(1L, remain / 50L);
        return rawTicks > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rawTicks;
    }

    /**
     * Apply when the effect is absent, weaker, or at equal amplifier more than the tolerance
     * shorter than the boost's remaining time. A stronger existing effect is never overwritten.
     */
    private boolean shouldApplyBoostOverCurrent(PotionEffect current, ActiveBoost expected) {
        if (expected == null || expected.def == null || expected.def.type == null) {
            return false;
        }
        if (current == null) return true;
        if (current.getAmplifier() < expected.def.amplifier) return true;
        if (current.getAmplifier() > expected.def.amplifier) return false;
        int expectedTicks = remainingTicks(expected);
        return expectedTicks > 0 && current.getDuration() + EFFECT_DURATION_TOLERANCE_TICKS < expectedTicks;
    }

    /**
     * Used when a boost ends, to judge whether the effect now on the player came from elsewhere: a
     * stronger amplifier, or the same amplifier lasting more than 60 ticks beyond what the boost
     * had left. For an already expired boost the reference time is 0, so only a stronger amplifier
     * keeps the effect.
     */
    private boolean shouldPreserveCurrentEffect(PotionEffect current, ActiveBoost reference) {
        if (current == null || reference == null || reference.def == null || reference.def.type == null) {
            return false;
        }
        if (current.getAmplifier() > reference.def.amplifier) return true;
        if (current.getAmplifier() < reference.def.amplifier) return false;
        int referenceTicks = remainingTicks(reference);
        return referenceTicks > 0 && current.getDuration() > referenceTicks + EFFECT_DURATION_TOLERANCE_TICKS;
    }

    /**
     * Applies only when shouldApplyBoostOverCurrent agrees, so repeated syncs do not rewrite an
     * effect that is already right.
     */
    private void syncBoostEffectIfNeeded(Player p, ActiveBoost ab) {
        if (p == null || ab == null || ab.expired() || ab.def == null || ab.def.type == null) {
            return;
        }
        PotionEffect current = p.getPotionEffect(ab.def.type);
        if (shouldApplyBoostOverCurrent(current, ab)) {
            applyBoostRemaining(p, ab);
        }
    }

    /**
     * Looks up the strongest unexpired boost of the type; with none, nothing is applied.
     */
    private void applyBestBoostForType(Player p, UUID uuid, PotionEffectType type) {
        ActiveBoost best = findBestActiveBoost(uuid, type);
        if (best != null) {
            syncBoostEffectIfNeeded(p, best);
        }
    }

    /**
     * If another boost of the type is still active, it takes over the effect. Otherwise the effect
     * is removed unless it appears to come from elsewhere. Without a reference boost nothing is
     * removed, and offline players are skipped.
     */
    private void refreshEffectAfterRemoval(UUID uuid, PotionEffectType type, ActiveBoost removedReference) {
        if (type == null) return;
        Player p = Bukkit.getPlayer(uuid);
        if (p == null || !p.isOnline()) return;

        ActiveBoost best = findBestActiveBoost(uuid, type);
        if (best != null) {
            syncBoostEffectIfNeeded(p, best);
            return;
        }

        if (removedReference != null) {
            PotionEffect current = p.getPotionEffect(type);
            if (current == null) return;
            if (shouldPreserveCurrentEffect(current, removedReference)) {
                plugin.debug("resync", "Preserved external effect for " + p.getName() + " after removing " + removedReference.def.id);
                return;
            }
            p.removePotionEffect(type);
        }
    }

    /**
     * The player's pending refresh is cancelled first, so a burst of events leads to one refresh.
     * Nothing is scheduled while the plugin is disabled, and negative delays become 0.
     */
    private void schedulePlayerStateRefresh(UUID uuid, long delayTicks, String source) {
        if (uuid == null || !plugin.isEnabled()) return;
        cancelPendingPlayerRefresh(uuid);
        try {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The task removes its own entry before running, so a finished task is not
                // cancelled later.
                pendingPlayerRefreshTasks.remove(uuid);
                refreshPlayerStateNow(uuid, source);
            }, Math.max(0L, delayTicks));
            pendingPlayerRefreshTasks.put(uuid, task);
        } catch (Exception ex) {
            plugin.debug("resync", "Could not schedule player refresh after " + source + ": " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Resets the action bar rotation and reapplies the best effects under the player's lock, so a
     * refresh never interleaves with a purchase or admin give for that player.
     */
    private void refreshPlayerStateNow(UUID uuid, String source) {
        if (uuid == null) return;
        pendingPlayerRefreshTasks.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) return;
        actionBarIndex.remove(uuid);
        synchronized (lockFor(uuid)) {
            restoreEffects(uuid);
        }
        plugin.debug("resync", "Refreshed active boost state after " + source + " for " + player.getName());
    }

    private void cancelPendingPlayerRefresh(UUID uuid) {
        if (uuid == null) return;
        BukkitTask task = pendingPlayerRefreshTasks.remove(uuid);
        if (task == null) return;
        try {
            task.cancel();
        } catch (Exception ex) {
            plugin.debug("resync", "Could not cancel pending player refresh cleanly: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Iterates over a copy of the keys because cancelPendingPlayerRefresh removes entries from the
     * map.
     */
    private void cancelAllPendingPlayerRefreshes() {
        for (UUID uuid : new ArrayList<>(pendingPlayerRefreshTasks.keySet())) {
            cancelPendingPlayerRefresh(uuid);
        }
    }

    /**
     * Returns the strongest unexpired boost of exactly this effect type, decided by
     * chooseBetterBoost, or null.
     */
    private ActiveBoost findBestActiveBoost(UUID uuid, PotionEffectType type) {
        if (uuid == null || type == null) return null;
        Map<String, ActiveBoost> map = active.get(uuid);
        if (map == null || map.isEmpty()) return null;
        ActiveBoost best = null;
        for (ActiveBoost ab : map.values()) {
            if (ab == null || ab.expired() || ab.def == null || ab.def.type == null) continue;
            if (ab.def.type != type) continue;
            best = chooseBetterBoost(best, ab);
        }
        return best;
    }

    /**
     * The higher amplifier wins, and a missing definition counts as -1. On equal amplifiers the
     * longer remaining time wins, and an exact tie keeps current, so the first one seen stays. For
     * example, amplifier 1 with 60 seconds left beats amplifier 0 with 10 minutes left.
     */
    private ActiveBoost chooseBetterBoost(ActiveBoost current, ActiveBoost candidate) {
        if (current == null) return candidate;
        if (candidate == null) return current;
        int currentAmp = current.def == null ? -1 : current.def.amplifier;
        int candidateAmp = candidate.def == null ? -1 : candidate.def.amplifier;
        if (candidateAmp != currentAmp) {
            return candidateAmp > currentAmp ? candidate : current;
        }
        return candidate.remainingMs() > current.remainingMs() ? candidate : current;
    }

    /**
     * Reduces the boosts to one per effect type before syncing, so two boosts of one type never
     * both write the player's effect.
     */
    private void applyBestEffects(Player p, Collection<ActiveBoost> boosts) {
        if (p == null || boosts == null || boosts.isEmpty()) return;

        Map<PotionEffectType, ActiveBoost> bestByType = new HashMap<>();
        for (ActiveBoost ab : boosts) {
            if (ab == null || ab.expired() || ab.def == null || ab.def.type == null) continue;
            bestByType.put(ab.def.type, chooseBetterBoost(bestByType.get(ab.def.type), ab));
        }

        for (ActiveBoost ab : bestByType.values()) {
            syncBoostEffectIfNeeded(p, ab);
        }
    }

    /**
     * An unknown player does nothing. A player with no boosts only has the rotation position
     * cleared.
     */
    void restoreEffects(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p == null) return;
        Map<String, ActiveBoost> map = active.get(uuid);
        if (map == null || map.isEmpty()) {
            actionBarIndex.remove(uuid);
            return;
        }
        applyBestEffects(p, map.values());
    }
    /**
     * Read from config on every call. An unknown value logs a warning and falls back to DENY, and
     * that warning repeats on each purchase.
     */
    private StackingMode parseStackingMode() {
        String raw = plugin.getConfig().getString("stacking-mode", "DENY");
        if (raw == null) return StackingMode.DENY;
        try {
            return StackingMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            plugin.getLogger().warning(plugin.prefix() + "Invalid stacking-mode: '" + raw + "'. Using DENY.");
            return StackingMode.DENY;
        }
    }

    /**
     * Compares the world's lower-cased name with the lower-cased configured set.
     */
    private boolean isWorldDisabled(Player p) {
        return disabledWorldsLower.contains(p.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    private int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Creates the player's lock object on first use; onQuit removes it.
     */
    private Object lockFor(UUID uuid) {
        return purchaseLocks.computeIfAbsent(uuid, k -> new Object());
    }

    /**
     * Sets dirty. When persistence.save-on-change is true, the default, it saves at once and
     * returns the result so callers can roll back. When false, it returns true and the save task
     * writes later.
     */
    private boolean markDirty() {
        dirty = true;
        if (plugin.getConfig().getBoolean("persistence.save-on-change", true)) {
            return saveActiveBoosts();
        }
        return true;
    }

    /**
     * The argument and shop-lock checks run before the lock is taken; the rest runs under the
     * player's lock. Returns null on success, otherwise the message to show the player.
     */
    String tryPurchase(Player p, String boostId) {
        if (p == null || boostId == null || boostId.isEmpty()) {
            return plugin.getConfig().getString("messages.purchase.unknown", "Unknown boost.");
        }
        if (plugin.isShopLocked()) {
            return plugin.getConfig().getString(
                    "messages.errors.shop-unavailable",
                    "&cThe boost shop is temporarily unavailable. Ask an admin to check the console.");
        }
        synchronized (lockFor(p.getUniqueId())) {
            return tryPurchaseLocked(p, boostId);
        }
    }

    /**
     * Checks in order: definition and category exist, category then product permission, creative
     * mode, disabled world, cooldown, same boost under DENY, another boost with this effect, an
     * outside effect, the global limit, the category limit, then payment. Payment comes last, so
     * no money moves for a refused purchase.
     */
    private String tryPurchaseLocked(Player p, String boostId) {
        BoostDef def = defs.get(boostId);
        if (def == null || def.type == null) {
            return plugin.getConfig().getString("messages.purchase.unknown", "Unknown boost.");
        }
        CategoryDef category = categories.get(def.category);
        if (category == null) {
            return plugin.getConfig().getString("messages.purchase.unknown", "Unknown boost.");
        }

        if (!category.permission.isEmpty() && !p.hasPermission(category.permission)) {
            return permissionMessage("messages.purchase.category-permission", "&cYou cannot use this category.",
                    categoryPermissionPlaceholders(category));
        }
        if (!def.permission.isEmpty() && !p.hasPermission(def.permission)) {
            return permissionMessage("messages.purchase.product-permission", "&cYou cannot buy this product.",
                    productPermissionPlaceholders(def));
        }
        if (plugin.getConfig().getBoolean("restrictions.disable-in-creative", true) && p.getGameMode() == GameMode.CREATIVE) {
            plugin.debug("purchases", "Purchase blocked in creative for " + p.getName());
            return plugin.getConfig().getString("messages.purchase.creative-disabled", "Boost purchases are disabled while in Creative mode.");
        }
        if (isWorldDisabled(p)) {
            plugin.debug("purchases", "Purchase blocked in disabled world for " + p.getName() + " world=" + p.getWorld().getName());
            return plugin.getConfig().getString("messages.purchase.disabled-world", "Boost purchases are disabled in this world.");
        }
        if (plugin.getCooldownManager().isOnCooldown(p.getUniqueId())) {
            // The {cooldown} placeholder is filled with the remaining value the cooldown manager
            // reports.
            return plugin.getConfig().getString("messages.purchase.cooldown", "Please wait {cooldown}s.").replace("{cooldown}", String.valueOf(plugin.getCooldownManager().getRemaining(p.getUniqueId())));
        }

        // 0 or less means no global limit on simultaneous boosts.
        int max = Math.max(0, plugin.getConfig().getInt("max-simultaneous", 0));
        // The player's map is created before any refusal, so it can stay empty; the expire task
        // removes empty maps.
        Map<String, ActiveBoost> map = active.computeIfAbsent(p.getUniqueId(), k -> new ConcurrentHashMap<>());
        ActiveBoost existing = map.get(boostId);
        long now = TimeSafety.now();
        // Whole seconds, at least 1, times 1000: 60 seconds gives 60000 ms.
        long durationMs = Math.max(1L, def.seconds) * 1000L;
        long newExpire = now + durationMs;
        StackingMode mode = parseStackingMode();

        if (existing != null && !existing.expired() && mode == StackingMode.DENY) {
            plugin.debug("purchases", "Purchase denied (already active) for " + p.getName() + " -> " + boostId);
            return plugin.getConfig().getString("messages.purchase.already-active", "Already active.");
        }

        ActiveBoost sameEffect = findActiveSameEffect(map, def, boostId);
        if (sameEffect != null && plugin.getConfig().getBoolean("same-effect.block-different-boosts", true)) {
            plugin.debug("purchases", "Purchase blocked (same effect) for " + p.getName() + " -> " + boostId + " conflicts with " + sameEffect.def.id);
            return plugin.getConfig().getString("messages.purchase.same-effect-active", "&cYou already have a boost with this effect active: {boost}.")
                    .replace("{boost}", sameEffect.def.displayName);
        }

        if (hasBlockingExistingPotionEffect(p, def)) {
            plugin.debug("purchases", "Purchase blocked (existing potion effect) for " + p.getName() + " -> " + boostId);
            return plugin.getConfig().getString("messages.purchase.existing-effect-active", "&cYou already have this potion effect active.");
        }

        // Stacking an already active boost is allowed at the limit, since it does not add an
        // entry. For example, with max 3, three boosts active and EXTEND mode, buying one of those
        // three again passes, while a fourth different boost is refused.
        if (max > 0) {
            long count = map.values().stream().filter(b -> b != null && !b.expired()).count();
            boolean sameActive = existing != null && !existing.expired();
            boolean allowSame = sameActive && (mode != StackingMode.DENY);
            if (!allowSame && count >= max) {
                plugin.debug("purchases", "Purchase blocked (limit) for " + p.getName() + " -> " + boostId + " count=" + count + " max=" + max);
                return plugin.getConfig().getString("messages.purchase.limit", "Max boosts reached.").replace("{limit}", String.valueOf(max));
            }
        }

        // The same rule applied within the boost's category, using the category's max-active.
        if (category.maxActive > 0) {
            long categoryCount = countActiveInCategory(map, def.category);
            boolean sameActive = existing != null && !existing.expired();
            boolean allowSame = sameActive && (mode != StackingMode.DENY);
            if (!allowSame && categoryCount >= category.maxActive) {
                plugin.debug("purchases", "Purchase blocked (category limit) for " + p.getName() + " -> " + boostId + " count=" + categoryCount + " max=" + category.maxActive);
                return plugin.getConfig().getString("messages.purchase.category-limit", "Category limit reached.")
                        .replace("{category}", category.displayName)
                        .replace("{limit}", String.valueOf(category.maxActive));
            }
        }

        // Free products skip the economy entirely, so no economy provider is needed for them.
        double price = safeRuntimePrice(def.price);
        boolean paid = false;
        if (price > 0.0) {
            if (!plugin.ensureEconomyReady("purchase")) {
                plugin.debug("economy", "Economy not ready; purchase blocked for " + p.getName());
                return plugin.getConfig().getString("messages.economy-not-ready", "Economy not ready.");
            }
            try {
                double bal = plugin.getEconomy().getBalance(p);
                // The balance is checked before withdrawing. A failed response or an exception
                // returns transaction-failed without touching boosts.
                if (bal < price) return plugin.getConfig().getString("messages.purchase.not-enough", "Not enough funds.");
                EconomyResponse res = plugin.getEconomy().withdrawPlayer(p, price);
                if (!res.transactionSuccess()) {
                    return plugin.getConfig().getString("messages.errors.transaction-failed", "Transaction failed.");
                }
                paid = true;
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, plugin.prefix() + "Economy transaction failed for " + p.getName(), ex);
                return plugin.getConfig().getString("messages.errors.transaction-failed", "Transaction failed.");
            }
        }

        // A copy, because existing is changed in place below; rollback puts this copy back.
        ActiveBoost previous = existing == null ? null : new ActiveBoost(existing.def, existing.expireEpoch);
        boolean hadPrevious = existing != null;
        // The dirty flag before the change is kept so rollback can restore it.
        boolean dirtyBeforeChange = dirty;
        try {
            if (existing != null && !existing.expired()) {
                // Stacking keeps the same entry, moves its expiry as the mode decides, and points
                // it at the current definition.
                existing.expireEpoch = calculateStackedExpiry(existing, durationMs, newExpire, mode);
                existing.def = def;
                plugin.debug("purchases", "Purchase stacked (" + mode + ") for " + p.getName() + " -> " + boostId);
            } else {
                map.put(boostId, new ActiveBoost(def, newExpire));
                plugin.debug("purchases", "Purchase applied for " + p.getName() + " -> " + boostId);
            }

            // Pushes the strongest boost of this effect type onto the player, which is normally
            // the one just bought.
            applyBestBoostForType(p, p.getUniqueId(), def.type);

            // On a failed save, undoes the map and effect change, refunds whatever was paid, and
            // reports failure. The cooldown starts only after a successful save.
            if (!markDirty()) {
                rollbackManagedBoostChange(p, map, boostId, previous, hadPrevious, def, newExpire, dirtyBeforeChange);
                if (paid) {
                    refundPlayer(p, price);
                }
                plugin.getLogger().severe(plugin.prefix() + "Purchase rolled back for " + p.getName() + " -> " + boostId + " because active boosts could not be saved safely.");
                return plugin.getConfig().getString("messages.errors.transaction-failed", "Transaction failed.");
            }
            plugin.getCooldownManager().applyCooldown(p.getUniqueId());
            return null;
        } catch (RuntimeException ex) {
            rollbackManagedBoostChange(p, map, boostId, previous, hadPrevious, def, newExpire, dirtyBeforeChange);
            if (paid) {
                refundPlayer(p, price);
            }
            plugin.getLogger().log(Level.SEVERE,
                    plugin.prefix() + "Purchase application failed for " + p.getName() + " -> " + boostId,
                    ex);
            return plugin.getConfig().getString("messages.errors.transaction-failed", "Transaction failed.");
        }
    }

    /**
     * Fills the placeholder map into the configured message, or into the fallback when the path is
     * absent.
     */
    private String permissionMessage(String path, String fallback, Map<String, String> placeholders) {
        return Msg.applyPlaceholders(plugin.getConfig().getString(path, fallback), placeholders);
    }

    private Map<String, String> categoryPermissionPlaceholders(CategoryDef category) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{category}", category == null ? "" : category.displayName);
        placeholders.put("{permission}", category == null ? "" : category.permission);
        return placeholders;
    }

    /**
     * {product} and {boost} both carry the product's display name, and {category} is looked up
     * from the product's category.
     */
    private Map<String, String> productPermissionPlaceholders(BoostDef def) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{product}", def == null ? "" : def.displayName);
        placeholders.put("{boost}", def == null ? "" : def.displayName);
        placeholders.put("{permission}", def == null ? "" : def.permission);
        CategoryDef category = def == null ? null : categories.get(def.category);
        placeholders.put("{category}", category == null ? "" : category.displayName);
        return placeholders;
    }

    /**
     * EXTEND adds a full duration to the current expiry, and REFRESH resets to now plus one
     * duration. HYBRID extends only when less than half a duration remains, otherwise it
     * refreshes, and DENY keeps the expiry. Example with a 10-minute boost: 4 minutes left is
     * below 5, so HYBRID extends to 14 minutes; 6 minutes left refreshes to 10.
     */
    private long calculateStackedExpiry(ActiveBoost existing, long durationMs, long newExpire, StackingMode mode) {
        return switch (mode) {
            case EXTEND -> safeAddMillis(existing.expireEpoch, durationMs);
            case REFRESH -> newExpire;
            case HYBRID -> existing.remainingMs() < (durationMs / 2L)
                    ? safeAddMillis(existing.expireEpoch, durationMs)
                    : newExpire;
            case DENY -> existing.expireEpoch;
        };
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping to a negative time; a non-positive amount
     * leaves base unchanged.
     */
    private long safeAddMillis(long base, long add) {
        if (add <= 0L) return base;
        if (Long.MAX_VALUE - base < add) return Long.MAX_VALUE;
        return base + add;
    }

    /**
     * Puts the saved copy back when the boost existed before, otherwise removes the entry the
     * change added.
     */
    private void rollbackBoost(Map<String, ActiveBoost> map, String boostId, ActiveBoost previous, boolean hadPrevious) {
        if (hadPrevious) {
            map.put(boostId, previous);
        } else {
            map.remove(boostId);
        }
    }

    /**
     * Reverses the map change, drops an emptied player map and restores the dirty flag. Then it
     * removes the attempted effect, using a reference built from the attempted definition and
     * expiry, unless another boost of that type remains. A refresh one tick later reapplies
     * whatever boosts remain, such as the restored previous entry.
     */
    private void rollbackManagedBoostChange(Player p, Map<String, ActiveBoost> map, String boostId,
                                            ActiveBoost previous, boolean hadPrevious, BoostDef attemptedDef, long attemptedExpireEpoch,
                                            boolean dirtyBeforeChange) {
        if (p == null || map == null) {
            return;
        }
        rollbackBoost(map, boostId, previous, hadPrevious);
        if (map.isEmpty()) {
            active.remove(p.getUniqueId());
            actionBarIndex.remove(p.getUniqueId());
        }
        dirty = dirtyBeforeChange;

        if (attemptedDef != null && attemptedDef.type != null) {
            refreshEffectAfterRemoval(p.getUniqueId(), attemptedDef.type,
                    new ActiveBoost(attemptedDef, attemptedExpireEpoch));
        }

        if (p.isOnline()) {
            schedulePlayerStateRefresh(p.getUniqueId(), 1L, "managed rollback");
        }
    }

    /**
     * Refunds only when the economy is ready; a failed deposit is logged and not retried.
     */
    private void refundPlayer(Player p, double amount) {
        if (amount <= 0.0 || !plugin.isEconomyReady()) return;
        try {
            plugin.getEconomy().depositPlayer(p, amount);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, plugin.prefix() + "Failed to refund " + amount + " to " + p.getName(), ex);
        }
    }

    /**
     * Same flow as a purchase but without the permission, creative, world and cooldown checks, no
     * payment and no cooldown afterwards. The id may be a bare product id, which resolveBoostId
     * expands.
     */
    String adminGiveBoost(Player p, String id) {
        if (p == null || id == null || id.isEmpty()) return plugin.getConfig().getString("messages.purchase.unknown", "Unknown boost.");
        if (plugin.isShopLocked()) {
            return plugin.getConfig().getString(
                    "messages.errors.shop-unavailable",
                    "&cThe boost shop is temporarily unavailable. Ask an admin to check the console.");
        }
        synchronized (lockFor(p.getUniqueId())) {
            return adminGiveBoostLocked(p, id);
        }
    }

    private String adminGiveBoostLocked(Player p, String id) {
        id = resolveBoostId(id);
        // A bare product id that matches no key, or more than one, ends here.
        if (id == null) return plugin.getConfig().getString("messages.admin.invalid-boost", "Invalid boost ID.");
        BoostDef def = defs.get(id);
        if (def == null || def.type == null) {
            return plugin.getConfig().getString("messages.admin.invalid-boost", "Invalid boost ID.").replace("{boost}", id);
        }
        CategoryDef category = categories.get(def.category);
        if (category == null) {
            return plugin.getConfig().getString("messages.admin.invalid-boost", "Invalid boost ID.").replace("{boost}", id);
        }

        int max = Math.max(0, plugin.getConfig().getInt("max-simultaneous", 0));
        Map<String, ActiveBoost> map = active.computeIfAbsent(p.getUniqueId(), k -> new ConcurrentHashMap<>());
        ActiveBoost existing = map.get(id);
        long now = TimeSafety.now();
        long durationMs = Math.max(1L, def.seconds) * 1000L;
        long newExpire = now + durationMs;
        StackingMode mode = parseStackingMode();
        // A copy for rollback, for the same reason as in a purchase: existing is changed in place.
        ActiveBoost previous = existing == null ? null : new ActiveBoost(existing.def, existing.expireEpoch);
        boolean hadPrevious = existing != null;
        boolean dirtyBeforeChange = dirty;

        if (existing != null && !existing.expired() && mode == StackingMode.DENY) {
            return plugin.getConfig().getString("messages.purchase.already-active", "You already have this boost active.");
        }

        ActiveBoost sameEffect = findActiveSameEffect(map, def, id);
        if (sameEffect != null && plugin.getConfig().getBoolean("same-effect.block-different-boosts", true)) {
            return plugin.getConfig().getString("messages.purchase.same-effect-active", "&cYou already have a boost with this effect active: {boost}.")
                    .replace("{boost}", sameEffect.def.displayName);
        }

        if (hasBlockingExistingPotionEffect(p, def)) {
            return plugin.getConfig().getString("messages.purchase.existing-effect-active", "&cYou already have this potion effect active.");
        }

        if (max > 0) {
            long count = map.values().stream().filter(b -> b != null && !b.expired()).count();
            boolean sameActive = existing != null && !existing.expired();
            boolean allowSame = sameActive && (mode != StackingMode.DENY);
            if (!allowSame && count >= max) {
                return plugin.getConfig().getString("messages.purchase.limit", "Max boosts reached.").replace("{limit}", String.valueOf(max));
            }
        }

        if (category.maxActive > 0) {
            long categoryCount = countActiveInCategory(map, def.category);
            boolean sameActive = existing != null && !existing.expired();
            boolean allowSame = sameActive && (mode != StackingMode.DENY);
            if (!allowSame && categoryCount >= category.maxActive) {
                return plugin.getConfig().getString("messages.purchase.category-limit", "Category limit reached.")
                        .replace("{category}", category.displayName)
                        .replace("{limit}", String.valueOf(category.maxActive));
            }
        }

        try {
            if (existing != null && !existing.expired()) {
                existing.expireEpoch = calculateStackedExpiry(existing, durationMs, newExpire, mode);
                existing.def = def;
            } else {
                map.put(id, new ActiveBoost(def, newExpire));
            }

            applyBestBoostForType(p, p.getUniqueId(), def.type);

            // A failed save rolls back the grant; no money is involved.
            if (!markDirty()) {
                rollbackManagedBoostChange(p, map, id, previous, hadPrevious, def, newExpire, dirtyBeforeChange);
                plugin.getLogger().severe(plugin.prefix() + "Admin give rolled back for " + p.getName() + " -> " + id + " because active boosts could not be saved safely.");
                return plugin.getConfig().getString("messages.errors.transaction-failed", "Transaction failed.");
            }
        } catch (RuntimeException ex) {
            rollbackManagedBoostChange(p, map, id, previous, hadPrevious, def, newExpire, dirtyBeforeChange);
            plugin.getLogger().log(Level.SEVERE,
                    plugin.prefix() + "Admin give application failed for " + p.getName() + " -> " + id,
                    ex);
            return plugin.getConfig().getString("messages.errors.transaction-failed", "Transaction failed.");
        }
        return null;
    }

    /**
     * Removes one boost. With removeEffects, the effect passes to the next boost of its type or is
     * removed. Returns false when there is nothing to remove or when the save fails. On failure
     * the entry is put back, recreating the player's map if it was dropped, and the effects are
     * reapplied.
     */
    boolean removeBoost(UUID uuid, String id, boolean removeEffects) {
        Map<String, ActiveBoost> map = active.get(uuid);
        if (map == null) return false;
        ActiveBoost ab = map.remove(id);
        if (ab == null) return false;

        boolean dirtyBeforeChange = dirty;
        if (map.isEmpty()) {
            active.remove(uuid);
            actionBarIndex.remove(uuid);
        }
        if (removeEffects && ab.def != null && ab.def.type != null) {
            refreshEffectAfterRemoval(uuid, ab.def.type, ab);
        }
        if (!markDirty()) {
            // The player's map may already have been removed as empty, so computeIfAbsent
            // recreates it before the entry goes back.
            active.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(id, ab);
            dirty = dirtyBeforeChange;

            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                if (ab.def != null && ab.def.type != null) {
                    applyBestBoostForType(player, uuid, ab.def.type);
                }
                schedulePlayerStateRefresh(uuid, 1L, "remove rollback");
            }

            plugin.getLogger().severe(plugin.prefix() + "Admin remove rolled back for boost '" + id + "' because active boosts could not be saved safely.");
            return false;
        }
        return true;
    }

    /**
     * Removes all of a player's boosts at once and returns true when there were none. With
     * removeEffects and a known player, effects are cleaned per type, using the strongest removed
     * boost as the reference. A failed save restores a copy of the map and returns false.
     */
    boolean clearAllBoosts(UUID uuid, boolean removeEffects) {
        Map<String, ActiveBoost> map = active.remove(uuid);
        if (map == null) return true;
        actionBarIndex.remove(uuid);

        boolean dirtyBeforeChange = dirty;
        Player p = Bukkit.getPlayer(uuid);
        if (removeEffects && p != null) {
            Map<PotionEffectType, ActiveBoost> removedByType = new HashMap<>();
            for (ActiveBoost ab : map.values()) {
                if (ab != null && ab.def != null && ab.def.type != null) {
                    removedByType.put(ab.def.type, chooseBetterBoost(removedByType.get(ab.def.type), ab));
                }
            }
            for (Map.Entry<PotionEffectType, ActiveBoost> removedEntry : removedByType.entrySet()) {
                refreshEffectAfterRemoval(uuid, removedEntry.getKey(), removedEntry.getValue());
            }
        }

        if (!markDirty()) {
            // A fresh map copy is restored, because the removed map object is no longer referenced
            // by active.
            active.put(uuid, new ConcurrentHashMap<>(map));
            dirty = dirtyBeforeChange;

            if (p != null && p.isOnline()) {
                applyBestEffects(p, map.values());
                schedulePlayerStateRefresh(uuid, 2L, "clear rollback");
            }

            plugin.getLogger().severe(plugin.prefix() + "Clear-all rollback executed because active boosts could not be saved safely.");
            return false;
        }
        return true;
    }

    /**
     * Cancels timers and pending refreshes before the final save, so nothing changes the map
     * during it. The save is skipped while deferred entries are pending: they are absent from the
     * active map, and a save would drop them from the file.
     */
    void shutdown() {
        cancelRuntimeTask(expireTask, "expire");
        cancelRuntimeTask(actionBarTask, "actionbar");
        cancelRuntimeTask(saveTask, "save");
        expireTask = null;
        actionBarTask = null;
        saveTask = null;
        stopResyncTask();
        cancelAllPendingPlayerRefreshes();
        if (!persistenceCatalogReloadPending) saveActiveBoosts();
    }

    /**
     * When boosts are not kept through death, clears them with their effects and resets the
     * player's cooldown.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        if (deathKeepBoosts) return;
        clearAllBoosts(p.getUniqueId(), true);
        plugin.getCooldownManager().clear(p.getUniqueId());
    }

    /**
     * Boosts survive death here; the refresh two ticks after respawn puts their effects back on
     * the player.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        if (!deathKeepBoosts) return;
        UUID uuid = e.getPlayer().getUniqueId();
        schedulePlayerStateRefresh(uuid, 2L, "respawn");
    }

    /**
     * The short delay lets the join finish before effects are applied; the rotation starts again
     * from the first boost.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        actionBarIndex.remove(uuid);
        schedulePlayerStateRefresh(uuid, 2L, "join");
    }

    /**
     * The delayed refresh reapplies boost effects after the world switch; the shared debounce
     * collapses it with other pending refreshes.
     */
    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent e) {
        schedulePlayerStateRefresh(e.getPlayer().getUniqueId(), 2L, "world change");
    }

    /**
     * MONITOR with ignoreCancelled means it reacts only to game-mode changes that actually take
     * place.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent e) {
        schedulePlayerStateRefresh(e.getPlayer().getUniqueId(), 1L, "gamemode change");
    }

    /**
     * Reacts when anything changes an effect type the player holds a boost for. Unmanaged types
     * and players without a matching boost return at once. The check runs on the next tick, after
     * the change has landed, and reapplies only when the boost should win over what is there.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffectChange(EntityPotionEffectEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player player = (Player) e.getEntity();
        PotionEffectType type = e.getModifiedType();
        if (type == null) return;

        UUID uuid = player.getUniqueId();
        ActiveBoost best = findBestActiveBoost(uuid, type);
        if (best == null) return;

        Bukkit.getScheduler().runTask(plugin, () -> {
            Player online = Bukkit.getPlayer(uuid);
            if (online == null || !online.isOnline()) return;
            ActiveBoost currentBest = findBestActiveBoost(uuid, type);
            if (currentBest == null) return;
            PotionEffect current = online.getPotionEffect(type);
            if (!shouldApplyBoostOverCurrent(current, currentBest)) return;
            syncBoostEffectIfNeeded(online, currentBest);
            plugin.debug("resync", "Restored managed effect after potion update for " + online.getName() + " -> " + currentBest.def.id);
        });
    }

    /**
     * The boost map is kept, so boosts keep counting down offline and are reapplied on join. The
     * lock entry is dropped, and a new one is created on next use.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID u = e.getPlayer().getUniqueId();
        actionBarIndex.remove(u);
        cancelPendingPlayerRefresh(u);
        purchaseLocks.remove(u);
    }

    /**
     * Shows one boost at a time and rotates through them on each run of the action bar task. The
     * list is sorted soonest-expiring first, and actionBarIndex holds the next position, reset when
     * the list shrinks below it.
     */
    private void tickActionBars() {
        for (Map.Entry<UUID, Map<String, ActiveBoost>> en : active.entrySet()) {
            Player p = Bukkit.getPlayer(en.getKey());
            // Offline players keep their boosts but lose their rotation position.
            if (p == null || !p.isOnline()) {
                actionBarIndex.remove(en.getKey());
                continue;
            }

            List<ActiveBoost> list = new ArrayList<>();
            for (ActiveBoost ab : en.getValue().values()) {
                if (ab == null || ab.expired() || ab.def == null) continue;
                list.add(ab);
            }
            if (list.isEmpty()) {
                actionBarIndex.remove(en.getKey());
                continue;
            }

            list.sort(Comparator.comparingLong(ActiveBoost::remainingMs));
            UUID uuid = p.getUniqueId();
            int idx = actionBarIndex.getOrDefault(uuid, 0);
            if (idx >= list.size()) idx = 0;
            ActiveBoost pick = list.get(idx);

            // Only {boost} and {time} are filled; remaining time is shown in whole seconds,
            // rounded down.
            String text = actionBarFormat
                    .replace("{boost}", pick.def.displayName)
                    .replace("{time}", formatDuration(pick.remainingMs() / 1000L));

            Msg.actionBar(p, text);
            // With three boosts, the position goes 0, 1, 2, then wraps to 0.
            actionBarIndex.put(uuid, (idx + 1) % list.size());
        }
    }

    /**
     * Seconds are shown only below one day. For example, 3725 gives "1h 2m 5s", 90061 gives "1d 1h
     * 1m", 65 gives "1m 5s" and 0 gives "0s".
     */
    static String formatDuration(long sec) {
        long d = sec / 86400, h = (sec % 86400) / 3600, m = (sec % 3600) / 60, s = sec % 60;
        if (d > 0) return d + "d " + h + "h " + m + "m";
        if (h > 0) return h + "h " + m + "m " + s + "s";
        return (m > 0 ? m + "m " : "") + s + "s";
    }

}
