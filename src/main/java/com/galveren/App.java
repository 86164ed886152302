/*
 * Runs the plugin's lifecycle, handling startup, reload and shutdown, and links the boost,
 * cooldown, GUI and command managers to the server. Startup checks the data folder and config
 * first and disables the plugin on any critical failure. It then builds the managers, registers
 * listeners, loads definitions and saved boosts, and hooks an economy through Vault using a timed
 * retry plus plugin and service events. Reload snapshots the in-memory config and catalog so that
 * a failed step can roll back. After changes to the catalog, economy or persistence,
 * `refreshRuntimeStatus` recomputes the runtime mode, whether the shop is locked or limited. The
 * class also registers config-driven command aliases and permission nodes at runtime, and converts
 * hex colour codes to chat format.
 */
package com.galveren;

import org.bstats.bukkit.Metrics;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Also the event listener for Vault and economy service changes; `onEnable` registers it with
 * itself as the plugin.
 */
public class App extends JavaPlugin implements Listener {
  /**
   * Version number passed to `ConfigRuntime.prepare` on startup and reload, and used for the empty
   * report before the first prepare.
   */
  static final int CURRENT_CONFIG_VERSION = 193;
  static final int SPIGOT_RESOURCE_ID = 134520;
  static final String SPIGOT_RESOURCE_URL = "https://www.spigotmc.org/resources/temp4boost-%E2%9A%96%EF%B8%8F-advanced-boost-shop-gui-1-18-1-21.134520/";
  /**
   * Matches `<#RRGGBB>` in group 1 or `{#RRGGBB}` in group 2, case-insensitively.
   */
  private static final Pattern WRAPPED_HEX_COLOR_PATTERN = Pattern.compile("(?i)<#([0-9a-f]{6})>|\\{#([0-9a-f]{6})}");
  /**
   * Matches `#RRGGBB` with an optional leading `&`. It runs after the wrapped pattern, so
   * bracketed forms are already converted and no longer contain `#`.
   */
  private static final Pattern PLAIN_HEX_COLOR_PATTERN = Pattern.compile("(?i)&?#([0-9a-f]{6})");
  /**
   * Set at the start of `onEnable` and cleared in `onDisable`, so `getInstance` returns null
   * outside the enabled period.
   */
  private static App instance;
  private volatile Economy economy;
  private volatile boolean economyReady = false;
  private BoostManager boostManager;
  private CooldownManager cooldownManager;
  private GUIManager guiManager;
  private CommandManager commandManager;
  /**
   * Keys already warned about through `warnOnce`. Nothing here clears it, so each key logs at most
   * once while this instance lives.
   */
  private final Set<String> consoleWarnings = ConcurrentHashMap.newKeySet();
  /**
   * Permission nodes this class added to the plugin manager, including wildcard nodes it created
   * itself. Only these are removed by `unregisterDynamicPermissions`.
   */
  private final Set<String> dynamicPermissions = ConcurrentHashMap.newKeySet();
  /**
   * Maps a normalized alias label to the command object that actually holds that label in the
   * server command map. This can be an older owned command rather than the one built during the
   * sync.
   */
  private final Map<String, Command> dynamicCommandAliases = new ConcurrentHashMap<>();
  private BukkitTask economyRetryTask;
  private BukkitTask updateCheckTask;
  /**
   * Replaced by each prepare and restored on rollback. Its `bundledConfigMissing` and
   * `configUnreadable` flags decide whether startup or reload may continue.
   */
  private volatile ConfigRuntimeReport configRuntimeReport = ConfigRuntimeReport.empty(CURRENT_CONFIG_VERSION);
  /**
   * Rebuilt as a whole by `refreshRuntimeStatus`, so readers see a consistent mode and reason
   * list.
   */
  private volatile RuntimeStatus runtimeStatus = RuntimeStatus.fullyOperational();

  public static App getInstance() { return instance; }
  /**
   * Returns true only when the folder exists, is a directory and accepts a temporary file. Each
   * failing check disables the plugin with a message naming `source`. Reload passes `allowCreate`
   * false, so a vanished folder is treated as critical instead of being recreated empty.
   */
  boolean ensureDataFolderAvailable(String source, boolean allowCreate) {
    File folder = getDataFolder();
    if (folder == null) {
      disablePluginForCriticalFailure("Critical storage error during " + source + ": plugin data folder is null.", null);
      return false;
    }

    if (!folder.exists()) {
      if (!allowCreate) {
        disablePluginForCriticalFailure("Critical storage error during " + source + ": plugin data folder is missing (" + folder.getAbsolutePath() + ").", null);
        return false;
      }
      // `mkdirs` returns false when something else created the folder meanwhile, so `isDirectory`
      // is rechecked before treating it as a failure.
      if (!folder.mkdirs() && !folder.isDirectory()) {
        disablePluginForCriticalFailure("Critical storage error during " + source + ": plugin data folder could not be created (" + folder.getAbsolutePath() + ").", null);
        return false;
      }
    }

    if (!folder.isDirectory()) {
      disablePluginForCriticalFailure("Critical storage error during " + source + ": plugin data path is not a directory (" + folder.getAbsolutePath() + ").", null);
      return false;
    }

    // A real create-and-delete probe is needed because `exists` and `isDirectory` do not prove the
    // process can write there.
    try {
      File probe = File.createTempFile("t4b-storage-", ".tmp", folder);
      Files.deleteIfExists(probe.toPath());
    } catch (Exception ex) {
      disablePluginForCriticalFailure("Critical storage error during " + source + ": plugin data folder is not writable (" + folder.getAbsolutePath() + ").", ex);
      return false;
    }

    return true;
  }
  /**
   * Logs the reason and any cause, then disables the plugin. Callers must return right after
   * calling it, because it does not stop the calling method.
   */
  void disablePluginForCriticalFailure(String reason, Throwable cause) {
    if (reason != null && !reason.isBlank()) {
      getLogger().severe(reason);
    }
    if (cause != null) {
      getLogger().log(Level.SEVERE, "Critical failure detail", cause);
    }
    // The enabled check skips the disable call when the plugin is already disabled, for example
    // when two failures report in turn.
    Runnable disable = () -> {
      if (Bukkit.getPluginManager().isPluginEnabled(this)) {
        Bukkit.getPluginManager().disablePlugin(this);
      }
    };
    // Disabling runs directly on the main thread. Other threads hand it to the scheduler, so the
    // disable happens on a later tick.
    try {
      if (Bukkit.isPrimaryThread()) disable.run();
      else Bukkit.getScheduler().runTask(this, disable);
    } catch (Exception ex) {
      getLogger().log(Level.SEVERE, "Could not disable Temp4Boost after a critical failure.", ex);
    }
  }

  // ─── onEnable ─────────────────────────────────────────────────────────
  @Override
  public void onEnable() {
    // Set before any check so that code running during startup can already reach `getInstance`.
    instance = this;
    if (!ensureDataFolderAvailable("startup", true)) return;
    try {
      saveDefaultConfig();
    } catch (Exception ex) {
      disablePluginForCriticalFailure("Critical storage error during startup: the default configuration could not be prepared.", ex);
      return;
    }
    // Prepare runs after `saveDefaultConfig`, so a missing user config has already been replaced
    // by the bundled one before it is read.
    configRuntimeReport = ConfigRuntime.prepare(this, "startup", CURRENT_CONFIG_VERSION);
    if (configRuntimeReport.bundledConfigMissing) {
      disablePluginForCriticalFailure("Temp4Boost disabled: bundled config.yml is missing from the jar.", null);
      return;
    }
    if (configRuntimeReport.configUnreadable) {
      disablePluginForCriticalFailure("Temp4Boost disabled: config.yml could not be parsed safely. Fix the file and start the server again.", null);
      return;
    }

    getLogger().info("Loading Temp4Boost v" + getDescription().getVersion() + "...");

    // The metrics hook is optional: any error, including linkage errors, is swallowed so startup
    // continues.
    try { new Metrics(this, 27766); } catch (Throwable ignored) {}

    cooldownManager = new CooldownManager(this);
    boostManager = new BoostManager(this);
    guiManager = new GUIManager(this);
    commandManager = new CommandManager(this);

    Bukkit.getPluginManager().registerEvents(this, this);
    Bukkit.getPluginManager().registerEvents(boostManager, this);
    Bukkit.getPluginManager().registerEvents(guiManager, this);
    Bukkit.getPluginManager().registerEvents(new MilkBehaviorListener(this), this);

    // Definitions must be loaded before diagnostics, economy reporting and status refresh, since
    // all of them read product counts and catalog state from the boost manager.
    boostManager.loadDefinitionsFromConfig();
    runDiagnostics("startup");
    tryHookEconomy("onEnable");
    // Tries to hook every 40 ticks, starting 40 ticks after enable. The runs with `tries` 0 to 9
    // make attempts labelled "retry-1" to "retry-10". The eleventh run sees `tries` at 10, reports
    // "retry-timeout" and cancels. The task also stops as soon as an event-driven hook sets
    // `economyReady`.
    economyRetryTask = new BukkitRunnable() {
      int tries = 0;
      @Override
      public void run() {
        if (economyReady) { cancel(); return; }
        if (tries++ >= 10) { reportEconomyHealth("retry-timeout"); cancel(); return; }
        tryHookEconomy("retry-" + tries);
      }
    }.runTaskTimer(this, 40L, 40L);

    // Saved boosts load before the status refresh so a persistence load failure can lock the shop
    // from the first status.
    boostManager.loadActiveBoosts();
    refreshRuntimeStatus(false);

    // The command must be declared in plugin.yml. Without it the plugin disables itself, because
    // no executor can be attached.
    PluginCommand c = getCommand("t4b");
    if (c != null) {
      c.setExecutor(commandManager);
      c.setTabCompleter(commandManager);
      syncCommandAliases("startup");
    } else {
      disablePluginForCriticalFailure("Temp4Boost disabled: command /t4b is missing from plugin.yml.", null);
      return;
    }

    // PlaceholderAPI support is optional. Any error while registering the expansion only logs a
    // warning.
    if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
      try {
        new T4BExpansion(this).register();
        getLogger().info("Hooked PlaceholderAPI expansion.");
      } catch (Throwable ex) {
        getLogger().log(Level.WARNING, "PlaceholderAPI was found but the expansion could not be registered.", ex);
      }
    }

    reportEconomyHealth("startup");
    logLifecycleSummary("startup");
    scheduleUpdateCheck("startup");
  }

  // ─── onDisable ────────────────────────────────────────────────────────
  @Override
  public void onDisable() {
    // Steps run in order inside one try: an exception in one step logs "Shutdown error" and skips
    // every step after it. Tasks are cancelled first so no retry or update check runs during
    // teardown.
    try {
      if (economyRetryTask != null) economyRetryTask.cancel();
      if (updateCheckTask != null) updateCheckTask.cancel();
      unregisterDynamicCommandAliases();
      if (boostManager != null) boostManager.shutdown();
      unregisterDynamicPermissions();
      clearDynamicWildcardChildren();
    } catch (Exception ex) {
      getLogger().log(Level.SEVERE, "Shutdown error", ex);
    }
    instance = null;
    getLogger().info("Disabled cleanly.");
  }

  // ─── Economy ──────────────────────────────────────────────────────────
  private void tryHookEconomy(String source) {
    // Returns without change once hooked. Otherwise it needs Vault enabled and a registered
    // Economy provider. Each missing piece only logs a debug line, so repeated calls from the
    // retry task stay quiet.
    if (economyReady) return;
    if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
      debug("economy", "[" + source + "] Vault is not enabled.");
      return;
    }
    ServicesManager sm = getServer().getServicesManager();
    RegisteredServiceProvider<Economy> rsp = sm.getRegistration(Economy.class);
    if (rsp == null) {
      debug("economy", "[" + source + "] No economy provider registered yet.");
      return;
    }
    // `economyReady` is derived from the provider, so a registration whose provider is null leaves
    // the hook unready.
    economy = rsp.getProvider();
    economyReady = (economy != null);
    if (economyReady) { refreshRuntimeStatus(false); getLogger().info("Hooked economy: " + economy.getName() + " via " + source); }
  }

  /**
   * Warns only when paid products exist and no economy is hooked. The missing-Vault case is told
   * apart from the missing-provider case. `warnOnce` keys keep repeated calls from reload, retry
   * timeout or purchases from flooding the console.
   */
  private void reportEconomyHealth(String source) {
    if (boostManager == null) return;

    int paid = boostManager.getPaidProductCount();
    int free = boostManager.getFreeProductCount();

    // With no paid products an economy is never needed, so this case returns before any warning.
    if (paid <= 0) {
      debug("economy", "[" + source + "] No paid products configured. Economy hook is optional. Free products: " + free);
      return;
    }

    if (economyReady && economy != null) {
      debug("economy", "[" + source + "] Economy provider ready: " + economy.getName() + ". Paid products: " + paid);
      return;
    }

    if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
      warnOnce("economy.vault-missing", "Vault is not installed or not enabled. " + paid + " paid products will be blocked until Vault and an economy provider are installed.");
      warnOnce("economy.vault-missing.hint", "Set product price to 0.0 for free boosts, or install Vault plus an economy plugin such as EssentialsX Economy.");
      return;
    }

    warnOnce("economy.provider-missing", "Vault is enabled, but no economy provider is registered. " + paid + " paid products will be blocked until an economy plugin hooks into Vault.");
  }


  // ─── Event listeners ──────────────────────────────────────────────────
  @EventHandler
  public void onPluginEnable(PluginEnableEvent e) {
    // Vault may enable after this plugin, so its enable event triggers a hook attempt without
    // waiting for the retry timer.
    if (!economyReady && e.getPlugin().getName().equalsIgnoreCase("Vault")) tryHookEconomy("PluginEnable");
  }

  @EventHandler
  public void onServiceRegister(ServiceRegisterEvent e) {
    // Catches economy plugins that register their Vault service after startup. Services of other
    // types are ignored.
    if (!economyReady && Economy.class.isAssignableFrom(e.getProvider().getService())) tryHookEconomy("ServiceRegister");
  }

  @EventHandler
  public void onServiceUnregister(ServiceUnregisterEvent e) {
    // Only an Economy service matters here. The identity check below drops the hook only when the
    // exact hooked provider goes away, not when a different economy unregisters.
    if (!Economy.class.isAssignableFrom(e.getProvider().getService())) return;
    Object provider = e.getProvider().getProvider();
    // After clearing, the next `ensureEconomyReady` or reload attempts a fresh hook, which can
    // pick up another registered provider.
    if (provider == economy) {
      getLogger().warning("Economy provider was unregistered. Paid products will be blocked until a provider is available again.");
      economy = null;
      economyReady = false;
      refreshRuntimeStatus(false);
      reportEconomyHealth("ServiceUnregister");
    }
  }

  // ─── Reload ───────────────────────────────────────────────────────────
  public boolean reloadAll() {
    // Returns true only when no critical step failed. A missing data folder disables the plugin. A
    // missing or unreadable config.yml, or a config that cannot be parsed, keeps the old runtime
    // and returns false. Any unexpected exception is logged and also returns false.
    try {
      if (!ensureDataFolderAvailable("reload", false)) return false;
      if (!ensureReloadConfigFileAvailable()) return false;
      // The YAML text and report are captured before `reloadConfig` replaces the in-memory config,
      // so an unparsable file can be undone.
      String previousConfigSnapshot = snapshotCurrentConfig();
      ConfigRuntimeReport previousReport = configRuntimeReport;
      reloadConfig();
      configRuntimeReport = ConfigRuntime.prepare(this, "reload", CURRENT_CONFIG_VERSION);
      if (configRuntimeReport.bundledConfigMissing) {
        disablePluginForCriticalFailure("Temp4Boost disabled during reload because its critical configuration files are not readable.", null);
        return false;
      }
      // The snapshot is restored so that later `getConfig` reads keep the last good values, not an
      // empty or partial config.
      if (configRuntimeReport.configUnreadable) {
        restoreConfigSnapshot(previousConfigSnapshot, previousReport);
        getLogger().severe("Reload aborted: config.yml could not be parsed safely. The previous runtime was kept.");
        return false;
      }
      boolean criticalFailure = false;
      // Settings and catalog are snapshotted before any reload step so a critical failure can
      // restore both.
      BoostRuntimeSettings previousSettings = boostManager == null ? null : boostManager.snapshotRuntimeSettings();
      BoostCatalogSnapshot previousCatalog = boostManager == null ? null : boostManager.snapshotCatalog();

      if (boostManager != null) {
        boolean settingsReloaded = runReloadStep("reload settings", () -> boostManager.reloadSettings(), true);
        criticalFailure |= !settingsReloaded;

        // The `&&` short-circuit skips the catalog reload when settings failed, and
        // `criticalFailure` is then set again by the catalog check.
        boolean catalogReloaded = settingsReloaded && runReloadStep("catalog reload", () -> boostManager.loadDefinitionsFromConfig(), true);
        criticalFailure |= !catalogReloaded;

        // The rollback order is config first, then catalog, then settings. The catalog and
        // settings restores are non-critical, so their errors are logged as warnings and do not
        // change the result.
        if (criticalFailure && previousSettings != null) {
          if (!restoreConfigSnapshot(previousConfigSnapshot, previousReport)) {
            getLogger().severe("Could not restore the previous in-memory config after reload failure. Some runtime reads may still reflect the failed reload.");
          }
          if (previousCatalog != null) {
            runReloadStep("catalog rollback", () -> boostManager.restoreCatalog(previousCatalog), false);
          }
          runReloadStep("runtime settings rollback", () -> boostManager.restoreRuntimeSettings(previousSettings), false);
        }

        // These steps run even after a rollback, so aliases, economy, persistence and online
        // effects line up with whichever config is now active.
        runReloadStep("command alias sync", () -> syncCommandAliases("reload"), false);
        runReloadStep("config diagnostics", () -> runDiagnostics("reload"), false);
        runReloadStep("economy hook refresh", () -> tryHookEconomy("reload"), false);
        runReloadStep("economy status report", () -> reportEconomyHealth("reload"), false);
        runReloadStep("persistence recovery", () -> boostManager.retryLoadActiveBoostsIfNeeded(), false);
        runReloadStep("persistence save check", () -> boostManager.retrySaveActiveBoostsIfNeeded(), false);
        runReloadStep("active boost remap", () -> boostManager.remapActiveBoostsToCurrentDefinitions(), false);
        runReloadStep("online effect restore", this::restoreOnlineEffectsSafely, false);
      }

      // A critical failure that stopped short of locking the shop lowers the mode to LIMITED
      // instead of leaving it fully operational.
      refreshRuntimeStatus(criticalFailure);
      runReloadStep("lifecycle summary", () -> logLifecycleSummary("reload"), false);
      runReloadStep("update checker scheduling", () -> scheduleUpdateCheck("reload"), false);
      return !criticalFailure;
    } catch (Exception ex) {
      getLogger().log(Level.SEVERE, "Reload error", ex);
      return false;
    }
  }


  /**
   * Checked before touching the in-memory config so a file that is missing, is not a regular file,
   * or cannot be read aborts the reload early and changes nothing.
   */
  private boolean ensureReloadConfigFileAvailable() {
    File configFile = new File(getDataFolder(), "config.yml");
    if (!configFile.exists()) {
      getLogger().severe("Reload aborted: config.yml is missing (" + configFile.getAbsolutePath() + "). The previous runtime was kept.");
      return false;
    }
    if (!configFile.isFile()) {
      getLogger().severe("Reload aborted: config.yml is not a normal file (" + configFile.getAbsolutePath() + "). The previous runtime was kept.");
      return false;
    }
    if (!configFile.canRead()) {
      getLogger().severe("Reload aborted: config.yml is not readable (" + configFile.getAbsolutePath() + "). The previous runtime was kept.");
      return false;
    }
    return true;
  }
  public boolean isEconomyReady() { return economyReady && economy != null; }

  /**
   * Makes one hook attempt when not ready, then reports health once if still unready. The warning
   * keys mean the console sees each warning only on the first failing purchase.
   */
  public boolean ensureEconomyReady(String source) {
    if (!isEconomyReady()) tryHookEconomy(source);
    if (!isEconomyReady()) reportEconomyHealth(source);
    return isEconomyReady();
  }

  public Economy getEconomy() { return economy; }
  public BoostManager getBoostManager() { return boostManager; }
  public CooldownManager getCooldownManager() { return cooldownManager; }
  public GUIManager getGuiManager() { return guiManager; }

  public String prefix() { return ""; }
  public String chatPrefix() { return Msg.prefix(this); }

  public ConfigRuntimeReport getConfigRuntimeReport() { return configRuntimeReport; }
  public RuntimeStatus getRuntimeStatus() { return runtimeStatus; }
  public boolean isShopLocked() { return runtimeStatus.mode() == RuntimeMode.SHOP_LOCKED; }
  void refreshRuntimeModeNow() { refreshRuntimeStatus(false); }

  /**
   * Returns null when the config cannot be serialized. `restoreConfigSnapshot` then refuses to
   * restore and returns false.
   */
  private String snapshotCurrentConfig() {
    try { return getConfig().saveToString(); }
    catch (Exception ex) {
      debug("config", "Could not snapshot current config before reload: " + ex.getClass().getSimpleName());
      return null;
    }
  }


  /**
   * Parses the snapshot and writes it into the first `FileConfiguration`-typed field declared on
   * `JavaPlugin` or its superclasses, so `getConfig` returns it without reading the file again. On
   * success the previous report is put back, or an empty report when none was kept.
   */
  private boolean restoreConfigSnapshot(String yaml, ConfigRuntimeReport previousReport) {
    if (yaml == null || yaml.isBlank()) return false;
    try {
      YamlConfiguration restored = YamlConfiguration.loadConfiguration(new StringReader(yaml));
      Field configField = null;
      // The search starts at `JavaPlugin`, not at this class, so only the base-class config field
      // can be matched. The loop ends as soon as a field is found.
      for (Class<?> type = JavaPlugin.class; type != null && configField == null; type = configField == null ? type.getSuperclass() : type) {
        for (Field field : type.getDeclaredFields()) {
          if (FileConfiguration.class.isAssignableFrom(field.getType())) {
            configField = field;
            break;
          }
        }
      }
      if (configField == null) {
        return false;
      }
      configField.setAccessible(true);
      // Any reflection error lands in the catch below and returns false, leaving the config from
      // the failed reload in place.
      configField.set(this, restored);
      configRuntimeReport = previousReport == null ? ConfigRuntimeReport.empty(CURRENT_CONFIG_VERSION) : previousReport;
      return true;
    } catch (Exception ex) {
      getLogger().log(Level.SEVERE, "Could not restore the previous in-memory config after reload failure.", ex);
      return false;
    }
  }

  /**
   * Cancels any pending check first so repeated reloads keep at most one check scheduled. When the
   * config turns checking off, the method returns after that cancel without scheduling anything.
   */
  private void scheduleUpdateCheck(String source) {
    if (updateCheckTask != null) {
      try { updateCheckTask.cancel(); } catch (Exception ignored) {}
      updateCheckTask = null;
    }
    if (!getConfig().getBoolean("update-checker.enabled", true)) {
      debug("config", "Update checker disabled in config (" + source + ").");
      return;
    }

    // The one-element array lets the task body compare against its own handle, which exists only
    // after `runTaskAsynchronously` returns.
    BukkitTask[] scheduled = new BukkitTask[1];
    updateCheckTask = scheduled[0] = Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
      try {
        UpdateCheckResult result = UpdateChecker.check(this, SPIGOT_RESOURCE_ID, SPIGOT_RESOURCE_URL);
        if (result == null || result.remoteVersion().isBlank()) {
          getLogger().warning("Update check returned an empty version response. The plugin will continue normally.");
          return;
        }
        String currentVersion = getDescription().getVersion();
        String latestVersion = result.remoteVersion();
        // A negative result means the running version is older, for example current "1.2" against
        // remote "1.3". Only this case logs a visible warning; an equal or newer local version
        // logs debug output only.
        int compare = UpdateChecker.compareVersions(currentVersion, latestVersion);
        if (compare < 0) {
          getLogger().warning(" ");
          getLogger().warning("============================================================");
          getLogger().warning("Temp4Boost update available: " + latestVersion + " (running " + currentVersion + ")");
          getLogger().warning("Download: " + SPIGOT_RESOURCE_URL);
          debug("general", "Update source: " + result.source());
          getLogger().warning("============================================================");
        } else if (compare > 0) {
          debug("general", "Update checker saw older Spigot version '" + latestVersion + "' from " + result.source() + " while this server is running '" + currentVersion + "'.");
        } else {
          debug("general", "Update checker: running latest published version (" + currentVersion + ") from " + result.source() + ".");
        }
      } catch (Exception ex) {
        getLogger().warning("Update check failed: " + ex.getClass().getSimpleName() + ". Temp4Boost will continue normally.");
        debug("general", "Update check failure detail (" + source + "): " + ex.getMessage());
      } finally {
        // The finally block clears the field once the async check ends, so the next schedule does
        // not try to cancel a finished task. A newer check scheduled by a reload keeps its own.
        if (updateCheckTask == scheduled[0]) updateCheckTask = null;
      }
    });
  }

  /**
   * Returns false only for a critical step that threw, or for a null critical step. A non-critical
   * step that throws is logged as a warning and still counts as success.
   */
  private boolean runReloadStep(String label, Runnable step, boolean critical) {
    if (step == null) {
      return !critical;
    }
    try {
      step.run();
      return true;
    } catch (Exception ex) {
      if (critical) {
        getLogger().log(Level.SEVERE, "Reload step failed: " + label, ex);
        return false;
      }
      getLogger().log(Level.WARNING, "Reload step warning: " + label, ex);
      return true;
    }
  }

  /**
   * Each player is handled in its own try, so one failing restore does not stop the others.
   */
  private void restoreOnlineEffectsSafely() {
    if (boostManager == null) {
      return;
    }
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (player == null) {
        continue;
      }
      try {
        boostManager.restoreEffects(player.getUniqueId());
      } catch (Exception ex) {
        getLogger().log(Level.WARNING, "Could not restore effects for " + player.getName() + " during reload.", ex);
      }
    }
  }


  /**
   * SHOP_LOCKED takes priority and is never downgraded by later checks. A missing manager, an
   * unusable catalog or a persistence load failure each lock the shop. For example, a usable
   * catalog with paid products and no economy gives LIMITED with one reason.
   */
  private void refreshRuntimeStatus(boolean partialReloadFailure) {
    RuntimeMode mode = RuntimeMode.FULLY_OPERATIONAL;
    List<String> reasons = new ArrayList<>();

    if (boostManager == null) {
      mode = RuntimeMode.SHOP_LOCKED;
      reasons.add("Boost manager is not initialized.");
    } else {
      if (!boostManager.hasUsableCatalog()) {
        mode = RuntimeMode.SHOP_LOCKED;
        reasons.add("No valid boost catalog is loaded.");
      }
      if (boostManager.hasCriticalPersistenceFailure()) {
        mode = RuntimeMode.SHOP_LOCKED;
        reasons.add("Active boost persistence could not be loaded safely.");
      }
      // A write failure locks the shop only when save-on-change is on, which is the default. With
      // saving on change turned off it only limits the runtime.
      if (mode != RuntimeMode.SHOP_LOCKED && boostManager.hasPersistenceWriteFailure()) {
        if (getConfig().getBoolean("persistence.save-on-change", true)) {
          mode = RuntimeMode.SHOP_LOCKED;
          reasons.add("Active boosts could not be saved safely. The shop is locked until persistence works again.");
        } else {
          mode = RuntimeMode.LIMITED;
          reasons.add("Active boosts could not be saved safely. Restart protection is reduced until a save succeeds.");
        }
      }
      // Missing economy limits the runtime only when paid products exist. Free-only catalogs stay
      // fully operational without Vault.
      if (mode != RuntimeMode.SHOP_LOCKED && boostManager.getPaidProductCount() > 0 && !isEconomyReady()) {
        mode = RuntimeMode.LIMITED;
        reasons.add("Paid products are blocked until Vault and an economy provider are available.");
      }
    }

    // A partial reload failure never unlocks a locked shop. It only adds LIMITED on top of an
    // otherwise working runtime.
    if (partialReloadFailure && mode != RuntimeMode.SHOP_LOCKED) {
      mode = RuntimeMode.LIMITED;
      reasons.add("Reload completed with critical warnings. Previous safe runtime state was kept where possible.");
    }

    runtimeStatus = new RuntimeStatus(mode, List.copyOf(reasons));
  }

  private void logLifecycleSummary(String source) {
    if (!getConfig().getBoolean("diagnostics.startup-summary", true) || boostManager == null) {
      return;
    }
    // A null source prints "STATUS". Otherwise it is trimmed and upper-cased, so "reload" prints
    // "RELOAD".
    String phase = source == null ? "STATUS" : source.trim().toUpperCase(Locale.ROOT);
    // Aliases are sorted through a `TreeSet` so the summary order is stable, for example "/b,
    // /boost".
    String aliases = dynamicCommandAliases.isEmpty()
        ? "none"
        : "/" + String.join(", /", new TreeSet<>(dynamicCommandAliases.keySet()));
    String economyState;
    if (economyReady && economy != null) {
      economyState = "ready (" + economy.getName() + ")";
    } else if (boostManager.getPaidProductCount() > 0) {
      economyState = "waiting or missing; paid purchases are blocked";
    } else {
      economyState = "not required; all products are free";
    }

    getLogger().info(" ");
    getLogger().info("============================================================");
    getLogger().info("Temp4Boost " + phase + " | v" + getDescription().getVersion());
    getLogger().info("Server: " + Bukkit.getBukkitVersion() + " | Java: " + System.getProperty("java.version"));
    getLogger().info("Catalog: " + boostManager.getCategories().size() + " categories, " + boostManager.getDefs().size() + " products (" + boostManager.getPaidProductCount() + " paid, " + boostManager.getFreeProductCount() + " free)");
    getLogger().info("Protected: " + boostManager.getProtectedCategoryCount() + " categories, " + boostManager.getProtectedProductCount() + " products");
    getLogger().info("Commands: /t4b, /temp4boost | Extra aliases: " + aliases);
    getLogger().info("Economy: " + economyState);
    getLogger().info("Config: " + configRuntimeReport.summary());
    getLogger().info("Update checker: " + (getConfig().getBoolean("update-checker.enabled", true) ? "enabled" : "disabled"));
    getLogger().info("Mode: " + runtimeStatus.summary());
    // Negative config values are shown as 0 through `Math.max`, so this line shows a clamped view,
    // not the raw values.
    getLogger().info("Safety: stack=" + getConfig().getString("stacking-mode", "DENY") + ", max=" + Math.max(0, getConfig().getInt("max-simultaneous", 0)) + ", cooldown=" + Math.max(0, getConfig().getInt("cooldown-seconds", 0)) + "s, selfHeal=" + Math.max(0, getConfig().getInt("self-heal.rescan-interval-seconds", 0)) + "s");
    getLogger().info("============================================================");
  }

  /**
   * Removes the aliases from the last sync first, then registers each configured alias that passes
   * normalization, is not built in, has a valid format and whose label is free or already owned
   * here. Only aliases whose exact label ends up on a command owned by this plugin are kept.
   * Prefix-only registrations are removed again.
   */
  void syncCommandAliases(String source) {
    unregisterDynamicCommandAliases();
    CommandMap commandMap = getServerCommandMap();
    if (commandMap == null) {
      warnOnce("commands.command-map-unavailable", "Could not access the server command map. Configurable command aliases were not registered.");
      return;
    }

    int registered = 0;
    // Deduplication happens before normalization, so "Boost" and "boost" both reach here. The
    // second one purges and replaces the first one's registration, leaving one entry under
    // "boost".
    for (String alias : readConfiguredCommandAliases()) {
      String normalized = normalizeCommandAlias(alias);
      if (normalized.isEmpty()) {
        continue;
      }
      if (isCoreCommandAlias(normalized)) {
        debug("config", "Command alias '" + alias + "' is built in and does not need dynamic registration.");
        continue;
      }
      if (!isSafeCommandAlias(normalized)) {
        getLogger().warning("Ignored invalid command alias '" + alias + "'. Use letters, numbers, underscores or hyphens only.");
        continue;
      }

      // Leftover owned commands on this label, for example from an earlier sync, are removed first
      // so they do not block the availability check.
      purgeOwnedCommandAlias(commandMap, normalized);
      if (!isCommandLabelAvailable(commandMap, normalized)) {
        getLogger().warning("Ignored command alias '/" + normalized + "' because another command already uses it.");
        continue;
      }

      T4BAliasCommand aliasCommand = new T4BAliasCommand(this, commandManager, normalized);
      // The fallback prefix is the lower-cased plugin name. A false result means the server may
      // have registered only the prefixed form, which the next check detects.
      boolean direct = commandMap.register(getName().toLowerCase(Locale.ROOT), aliasCommand);
      // The known-commands map decides the outcome, not the boolean returned by `register`.
      Command usableAlias = resolveUsableAliasCommand(commandMap, normalized, aliasCommand);
      if (usableAlias == null) {
        removeCommandReferences(commandMap, aliasCommand);
        getLogger().warning("Ignored command alias '/" + normalized + "' because the server registered it only as a fallback command.");
        continue;
      }
      if (!direct) {
        debug("config", "Command alias '/" + normalized + "' returned a fallback register result, but the direct label is owned by Temp4Boost and was accepted.");
      }
      // When the label is held by an older owned command, the new one is dropped from the map and
      // the existing one is recorded instead.
      if (usableAlias != aliasCommand) {
        removeCommandReferences(commandMap, aliasCommand);
      }
      dynamicCommandAliases.put(normalized, usableAlias);
      registered++;
    }

    if (registered > 0) {
      getLogger().info("Registered configurable command aliases (" + source + "): " + String.join(", ", dynamicCommandAliases.keySet()));
    }
  }

  /**
   * Accepts either a YAML list or a single string. Any other type, or a missing key, yields an
   * empty list. Order of first appearance is kept.
   */
  private List<String> readConfiguredCommandAliases() {
    LinkedHashSet<String> aliases = new LinkedHashSet<>();
    if (getConfig().isList("command-aliases")) {
      aliases.addAll(getConfig().getStringList("command-aliases"));
    } else if (getConfig().isString("command-aliases")) {
      aliases.add(getConfig().getString("command-aliases", ""));
    } else {
      return Collections.emptyList();
    }
    return new ArrayList<>(aliases);
  }

  /**
   * Trims, lower-cases and strips any leading slashes. For example " //Boost " becomes "boost",
   * and null or "/" becomes an empty string, which the caller skips.
   */
  private String normalizeCommandAlias(String raw) {
    if (raw == null) {
      return "";
    }
    String value = raw.trim().toLowerCase(Locale.ROOT);
    while (value.startsWith("/")) {
      value = value.substring(1);
    }
    return value.trim();
  }

  private boolean isCoreCommandAlias(String alias) {
    return alias.equals("t4b") || alias.equals("temp4boost");
  }

  /**
   * Allows 1 to 32 characters from lowercase letters, digits, underscore and hyphen, with the
   * first character a letter or digit. "boost-2" passes; "-boost" fails.
   */
  private boolean isSafeCommandAlias(String alias) {
    return alias != null && alias.matches("[a-z0-9][a-z0-9_-]{0,31}");
  }

  /**
   * Calls the server implementation's public `getCommandMap` through reflection. Any failure
   * returns null, which makes alias sync skip registration with a one-time warning.
   */
  private CommandMap getServerCommandMap() {
    try {
      Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
      Object result = method.invoke(Bukkit.getServer());
      return result instanceof CommandMap map ? map : null;
    } catch (Exception ex) {
      debug("config", "CommandMap lookup failed: " + ex.getClass().getSimpleName());
      return null;
    }
  }

  /**
   * When the known-commands map cannot be read, only plugin commands are checked. Otherwise the
   * label is free when it is unused, is this sync's recorded alias, or belongs to this plugin.
   */
  private boolean isCommandLabelAvailable(CommandMap commandMap, String alias) {
    Map<String, Command> known = getKnownCommands(commandMap);
    if (known == null) {
      return Bukkit.getPluginCommand(alias) == null;
    }
    Command existing = known.get(alias.toLowerCase(Locale.ROOT));
    return existing == null || dynamicCommandAliases.get(alias) == existing || isOwnedByThisPlugin(existing);
  }


  /**
   * Reports true when the map cannot be read. Otherwise it is true only when the label maps to
   * exactly the given command object.
   */
  private boolean isCommandRegisteredTo(CommandMap commandMap, String alias, Command command) {
    Map<String, Command> known = getKnownCommands(commandMap);
    if (known == null) {
      return true;
    }
    return known.get(alias.toLowerCase(Locale.ROOT)) == command;
  }

  /**
   * Returns the command that really holds the label when it belongs to this plugin, otherwise
   * null. Without a readable map, it falls back to the ownership of the attempted command.
   */
  private Command resolveUsableAliasCommand(CommandMap commandMap, String alias, Command attemptedCommand) {
    if (alias == null || alias.isBlank()) {
      return null;
    }

    Map<String, Command> known = getKnownCommands(commandMap);
    if (known == null) {
      return attemptedCommand != null && isOwnedByThisPlugin(attemptedCommand) ? attemptedCommand : null;
    }

    Command direct = known.get(alias.toLowerCase(Locale.ROOT));
    if (direct == attemptedCommand) {
      return attemptedCommand;
    }
    if (isOwnedByThisPlugin(direct)) {
      return direct;
    }
    return null;
  }

  /**
   * Looks for a field named `knownCommands` on the map's class and each superclass in turn. Any
   * error other than a missing field returns null, and callers then fall back to weaker checks.
   */
  private Map<String, Command> getKnownCommands(CommandMap commandMap) {
    if (commandMap == null) {
      return null;
    }
    Class<?> type = commandMap.getClass();
    while (type != null) {
      try {
        Field field = type.getDeclaredField("knownCommands");
        field.setAccessible(true);
        Object value = field.get(commandMap);
        return value instanceof Map ? (Map<String, Command>) value : null;
      } catch (NoSuchFieldException ex) {
        type = type.getSuperclass();
      } catch (Exception ex) {
        debug("config", "Known command lookup failed: " + ex.getClass().getSimpleName());
        return null;
      }
    }
    return null;
  }

  /**
   * Only commands owned by this plugin are removed. A label held by another plugin is left for
   * `isCommandLabelAvailable` to reject.
   */
  private void purgeOwnedCommandAlias(CommandMap commandMap, String alias) {
    if (commandMap == null || alias == null || alias.isBlank()) {
      return;
    }
    Map<String, Command> known = getKnownCommands(commandMap);
    if (known == null || known.isEmpty()) {
      return;
    }
    Command existing = known.get(alias.toLowerCase(Locale.ROOT));
    if (existing != null && isOwnedByThisPlugin(existing)) {
      removeCommandReferences(commandMap, existing);
    }
  }

  /**
   * Commands that do not report a plugin are never counted as owned.
   */
  private boolean isOwnedByThisPlugin(Command command) {
    if (command instanceof PluginIdentifiableCommand identifiable) {
      return identifiable.getPlugin() == this;
    }
    return false;
  }

  /**
   * The recorded commands are cleared even when the command map cannot be reached, so the next
   * sync starts from an empty record.
   */
  private void unregisterDynamicCommandAliases() {
    if (dynamicCommandAliases.isEmpty()) {
      return;
    }
    CommandMap commandMap = getServerCommandMap();
    if (commandMap != null) {
      for (Command command : new ArrayList<>(dynamicCommandAliases.values())) {
        removeCommandReferences(commandMap, command);
      }
    }
    dynamicCommandAliases.clear();
  }


  /**
   * Unregisters the command, then removes every label in the known map that still points to it,
   * including prefixed copies. An unregister error is only logged at debug level, and the map
   * cleanup still runs.
   */
  private void removeCommandReferences(CommandMap commandMap, Command command) {
    if (commandMap == null || command == null) {
      return;
    }
    try {
      command.unregister(commandMap);
    } catch (Exception ex) {
      debug("config", "Command unregister failed for " + command.getName() + ": " + ex.getClass().getSimpleName());
    }

    Map<String, Command> known = getKnownCommands(commandMap);
    if (known == null || known.isEmpty()) {
      return;
    }

    // Keys are collected first because removing entries while iterating the map's entry set could
    // fail.
    List<String> keysToRemove = new ArrayList<>();
    for (Map.Entry<String, Command> entry : known.entrySet()) {
      if (entry.getValue() == command) {
        keysToRemove.add(entry.getKey());
      }
    }
    for (String key : keysToRemove) {
      try {
        // The entry is checked again before removal so a label reassigned in the meantime is left
        // alone. An unmodifiable map stops the loop at the first refused removal.
        if (known.get(key) == command) {
          known.remove(key);
        }
      } catch (UnsupportedOperationException ex) {
        debug("config", "Known command map refused to remove alias '" + key + "' directly.");
        break;
      }
    }
  }

  /**
   * Rebuilds the generated nodes from scratch. Each non-empty category or product permission is
   * registered with default FALSE if the server does not know it yet, and is then added as a child
   * of the matching wildcard. Online players are recalculated so the new children apply
   * immediately.
   */
  void syncDynamicPermissions(Collection<CategoryDef> categories, Collection<BoostDef> defs) {
    unregisterDynamicPermissions();
    clearDynamicWildcardChildren();

    Map<String, Boolean> categoryChildren = new TreeMap<>();
    Map<String, Boolean> productChildren = new TreeMap<>();
    int categoryCount = 0;
    int productCount = 0;

    if (categories != null) {
      for (CategoryDef category : categories) {
        if (category == null || category.permission.isEmpty()) {
          continue;
        }
        if (registerDynamicPermission(category.permission,
            "Allows access to the configured Temp4Boost category '" + category.id + "'.",
            PermissionDefault.FALSE)) {
          categoryCount++;
        }
        // Nodes that already existed are still added as wildcard children. The logged counts
        // include only nodes newly registered here.
        categoryChildren.put(category.permission, true);
      }
    }

    if (defs != null) {
      for (BoostDef def : defs) {
        if (def == null || def.permission.isEmpty()) {
          continue;
        }
        if (registerDynamicPermission(def.permission,
            "Allows buying the configured Temp4Boost product '" + def.id + "'.",
            PermissionDefault.FALSE)) {
          productCount++;
        }
        productChildren.put(def.permission, true);
      }
    }

    // `TreeMap` keeps the children sorted. An empty catalog still syncs each wildcard, leaving it
    // with no children.
    syncWildcardPermission("temp4boost.category.*", "Allows access to all configured Temp4Boost category permissions.", categoryChildren);
    syncWildcardPermission("temp4boost.product.*", "Allows buying all configured Temp4Boost product permissions.", productChildren);

    // Changing a registered permission's children does not update players who are already
    // attached, so each online player is recalculated.
    for (Player player : Bukkit.getOnlinePlayers()) {
      player.recalculatePermissions();
    }

    if (categoryCount > 0 || productCount > 0) {
      getLogger().info("Registered generated permissions: categories=" + categoryCount + ", products=" + productCount + ".");
    }
  }

  /**
   * Returns false for blank nodes or nodes already known to the server, so those are never
   * recorded and never removed later.
   */
  private boolean registerDynamicPermission(String node, String description, PermissionDefault defaultValue) {
    if (node == null || node.isBlank()) {
      return false;
    }
    String normalized = node.trim();
    if (Bukkit.getPluginManager().getPermission(normalized) != null) {
      return false;
    }
    Permission permission = new Permission(normalized, description, defaultValue);
    Bukkit.getPluginManager().addPermission(permission);
    dynamicPermissions.add(normalized);
    return true;
  }

  /**
   * A missing wildcard is created with default OP and recorded for removal. An existing one, for
   * example declared in plugin.yml, keeps its object and only has its children replaced.
   */
  private void syncWildcardPermission(String node, String description, Map<String, Boolean> children) {
    Permission permission = Bukkit.getPluginManager().getPermission(node);
    if (permission == null) {
      permission = new Permission(node, description, PermissionDefault.OP,
          children == null ? Map.of() : children);
      Bukkit.getPluginManager().addPermission(permission);
      dynamicPermissions.add(node);
      return;
    }
    // Clearing before `putAll` means children of removed categories or products do not remain on
    // the wildcard.
    permission.getChildren().clear();
    if (children != null) {
      permission.getChildren().putAll(children);
    }
  }

  /**
   * Only nodes added here are removed. Each removal is isolated so one failure does not keep the
   * others registered.
   */
  private void unregisterDynamicPermissions() {
    if (dynamicPermissions.isEmpty()) {
      return;
    }
    for (String node : new ArrayList<>(dynamicPermissions)) {
      try {
        if (Bukkit.getPluginManager().getPermission(node) != null) {
          Bukkit.getPluginManager().removePermission(node);
        }
      } catch (Exception ex) {
        getLogger().warning("Could not unregister dynamic permission '" + node + "': " + ex.getClass().getSimpleName());
      }
    }
    dynamicPermissions.clear();
  }

  /**
   * Covers wildcards this class did not create and therefore did not record. Their generated
   * children are emptied instead of removing the node.
   */
  private void clearDynamicWildcardChildren() {
    for (String node : List.of("temp4boost.category.*", "temp4boost.product.*")) {
      Permission permission = Bukkit.getPluginManager().getPermission(node);
      if (permission != null) {
        permission.getChildren().clear();
      }
    }
  }

  // ─── Logging helpers ─────────────────────────────────────────────────
  public void debug(String msg) { debug("general", msg); }
  /**
   * Logs only when `debug.enabled` is true. Each topic defaults to enabled, so
   * `debug.topics.<topic>` is needed only to silence one. A null or blank topic counts as
   * "general".
   */
  public void debug(String topic, String msg) {
    if (!getConfig().getBoolean("debug.enabled", false)) return;
    String normalized = topic == null || topic.isBlank() ? "general" : topic.trim().toLowerCase(Locale.ROOT);
    boolean topicEnabled = getConfig().getBoolean("debug.topics." + normalized, true);
    if (topicEnabled) getLogger().info("[DEBUG/" + normalized.toUpperCase(Locale.ROOT) + "] " + msg);
  }
  /**
   * `add` returns false for a key already seen, which suppresses the repeat.
   */
  public void warnOnce(String key, String msg) {
    if (consoleWarnings.add(key)) getLogger().warning(msg);
  }

  private void runDiagnostics(String source) {
    ConfigDiagnostics diagnostics = ConfigDiagnostics.run(this);
    ConfigConsoleReporter.logSummary(this, source, configRuntimeReport, diagnostics);
  }

  /**
   * Colour pipeline: translates <#RRGGBB>, {#RRGGBB} and (&)#RRGGBB colours
   * before the normal & codes.
   */
  public static String hex(String input) {
    if (input == null) return "";
    // Wrapped forms are converted before plain ones. For example "<#ff0000>Hi &aok" becomes
    // "§x§f§f§0§0§0§0Hi &aok", and the ampersand translation then turns "&a" into "§a".
    String s = replaceWrappedHexColors(input);
    s = replacePlainHexColors(s);
    return ChatColor.translateAlternateColorCodes('&', s);
  }

  /**
   * `appendReplacement` copies the text between matches, and `appendTail` adds the rest after the
   * last match. `quoteReplacement` keeps the section sign from being read as a replacement token.
   */
  private static String replaceWrappedHexColors(String input) {
    Matcher matcher = WRAPPED_HEX_COLOR_PATTERN.matcher(input);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      String code = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
      matcher.appendReplacement(out, Matcher.quoteReplacement(toMinecraftHexColor(code)));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  /**
   * Converts both "&#00ff00" and "#00ff00" into the same sequence, for example "§x§0§0§f§f§0§0".
   */
  private static String replacePlainHexColors(String input) {
    Matcher matcher = PLAIN_HEX_COLOR_PATTERN.matcher(input);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(out, Matcher.quoteReplacement(toMinecraftHexColor(matcher.group(1))));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  /**
   * Builds `§x` followed by `§` before each of the six digits, which is 14 characters. Digit case
   * is kept as matched.
   */
  private static String toMinecraftHexColor(String code) {
    StringBuilder out = new StringBuilder(14);
    out.append('§').append('x');
    for (char c : code.toCharArray()) {
      out.append('§').append(c);
    }
    return out.toString();
  }
}
