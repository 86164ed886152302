/*
 * Checks plug-in start-up and shutdown through the server log, config migration driven by
 * config-version, the config audit, and the update check. Each test writes config into a temporary
 * folder, starts the host and reads its collected output lines. waitFor polls that output tick by
 * tick, since update-check lines arrive off the main thread. latest-version is what lets a check
 * get an answer at all.
 */
package com.galveren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Update checks go to a port on this machine where no responder listens until a test types latest-version. */
class PluginModuleTest {
    @TempDir
    File folder;
    /**
     * Stopped after each test unless a test has already stopped it and set it to null.
     */
    StandInServer host;

    @AfterEach
    void stop() throws Exception {
        if (host != null) host.stop();
    }

    /** The update check runs async, so its lines are polled for. */
    private boolean waitFor(String text) throws Exception {
        // Gives up after 200 ticks and returns false, so the calling assertion fails instead of
        // hanging.
        for (int i = 0; i < 200; i++) {
            if (host.output().stream().anyMatch(line -> line.contains(text))) return true;
            host.waitTicks(1);
        }
        return false;
    }

    private String log() {
        return String.join("\n", host.output());
    }

    @Test
    void startsWithACleanAuditWorksWithoutUpdateResponderAndStopsCleanly() throws Exception {
        // No config is written first and the update check is left on, so this start reaches the
        // port with no responder.
        host = TestServer.start(folder);
        assertTrue(waitFor("Update check failed"));
        String log = log();
        assertTrue(log.contains("[INFO] [Temp4Boost] Loading Temp4Boost v1.9.3..."));
        assertTrue(log.contains("[INFO] [Temp4Boost] Config audit [startup]: OK."));
        // One of the six default products is free; other tests sell Speed for $0.00.
        assertTrue(log.contains("[INFO] [Temp4Boost] Catalog: 3 categories, 6 products (5 paid, 1 free)"));
        assertTrue(log.contains("[INFO] [Temp4Boost] Economy: ready (StandInEconomy)"));
        assertTrue(log.contains("[INFO] [Temp4Boost] Mode: FULLY_OPERATIONAL"));
        List<String> updateFailures = host.output().stream().filter(line -> line.contains("Update check failed")).toList();
        assertEquals(List.of("[WARNING] [Temp4Boost] Update check failed: ConnectException. Temp4Boost will continue normally."), updateFailures);
        assertFalse(log.contains("[SEVERE]"));
        // The -1 limit keeps trailing empty parts, so the number of parts minus one counts every
        // "Exception" in the log; here exactly one is expected.
        assertEquals(1, log.split("Exception", -1).length - 1, "only the update warning names an exception");

        host.run("join Steve");
        host.run("/t4b give Steve movement.speed");
        assertTrue(host.run("effects Steve").contains("SPEED 1"));

        // The local keeps the host so its output can be read after stopping; clearing the field
        // keeps the AfterEach from stopping it again.
        StandInServer stopped = host;
        host = null;
        stopped.stop();
        assertTrue(stopped.output().contains("[INFO] [Temp4Boost] Disabled cleanly."));
    }

    @Test
    void olderConfigIsBackedUpHealedAndStamped() throws Exception {
        TestServer.writeConfig(folder, cfg -> {
            // 150 is an older version, and the removed sounds and cooldown-seconds keys give the
            // heal something to restore.
            cfg.set("config-version", 150);
            cfg.set("sounds", null);
            cfg.set("cooldown-seconds", null);
        });
        host = TestServer.start(folder);
        File data = TestServer.dataFolder(folder);
        File[] backups = new File(data, "backups").listFiles();
        // Exactly one backup is made, and it still holds the old version number.
        assertEquals(1, backups.length);
        assertEquals(150, YamlConfiguration.loadConfiguration(backups[0]).getInt("config-version"));

        YamlConfiguration healed = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals(App.CURRENT_CONFIG_VERSION, healed.getInt("config-version"));
        // The removed sound comes back with its bundled default value.
        assertEquals("BLOCK_CHEST_OPEN:1.0:1.0", healed.getString("sounds.open"));
        assertTrue(healed.isInt("cooldown-seconds"));
        assertTrue(log().contains("[INFO] [Temp4Boost] Config: compatibility auto-heal (v150), added=6"));
    }

    @Test
    void bundledDefaultsAnswerTextsAndSwitchesMissingFromACurrentConfig() throws Exception {
        // The version stays current while two nested keys are removed. The heal skips them, yet
        // the reload text and filler panes below still come from the bundled defaults.
        TestServer.writeConfig(folder, cfg -> {
            cfg.set("messages.admin.reload-success", null);
            cfg.set("shop.filler.enabled", null);
        });
        host = TestServer.start(folder);
        assertTrue(log().contains("Config auto-heal skipped 2 nested safe field(s)"));
        host.run("join Alex");
        // Operator status lets the player run the reload command.
        host.run("op Alex");
        assertTrue(host.run("Alex: /t4b reload").contains("[Alex] [Boosts] Configuration reloaded."));
        host.run("Alex: /t4b");
        String menu = host.run("inv Alex");
        assertTrue(menu.contains("0 LIGHT_BLUE_STAINED_GLASS_PANE") && menu.contains("10 BLACK_STAINED_GLASS_PANE"), menu);
    }

    @Test
    void newerConfigIsLeftAsItIs() throws Exception {
        TestServer.writeConfig(folder, cfg -> {
            cfg.set("config-version", 999);
            cfg.set("cooldown-seconds", null);
        });
        File data = TestServer.dataFolder(folder);
        // The bytes are read before start, so the file can be compared byte for byte afterwards.
        byte[] before = Files.readAllBytes(new File(data, "config.yml").toPath());
        host = TestServer.start(folder);
        assertArrayEquals(before, Files.readAllBytes(new File(data, "config.yml").toPath()));
        assertFalse(new File(data, "backups").exists());
        assertTrue(log().contains("[WARNING] [Temp4Boost] Config [startup]: Config auto-heal disabled because config.yml belongs to a newer version than this plugin."));
    }

    @Test
    void auditReportsBadEffectAndNegativeCooldownAndDropsTheProduct() throws Exception {
        TestServer.writeConfig(folder, cfg -> {
            // A misspelled effect name is an error that drops the product; a negative cooldown is
            // only a warning.
            cfg.set("categories.movement.products.jump.effect", "JUMP_BOSST");
            cfg.set("cooldown-seconds", -5);
        });
        host = TestServer.start(folder);
        String log = log();
        assertTrue(log.contains("[WARNING] [Temp4Boost] Config audit [startup]: 1 warning(s), 1 error(s)."));
        assertTrue(log.contains("[WARNING] [Temp4Boost] CONFIG WARN: cooldown-seconds should be 0 or higher."));
        assertTrue(log.contains("[SEVERE] [Temp4Boost] CONFIG ERROR: categories.movement.products.jump.effect='JUMP_BOSST' is not available"));
        // Five of the six default keys remain; movement.jump is the one dropped.
        assertEquals(Set.of("movement.speed", "combat.strength", "combat.resistance", "utility.night_vision", "utility.haste"),
                host.onMain(() -> Set.copyOf(App.getInstance().getBoostManager().getDefs().keySet())));
    }

    @Test
    void reloadWarnsOnlyWhenANewerVersionIsPublished() throws Exception {
        // Debug lines show when a check that finds the running version has ended.
        TestServer.writeConfig(folder, cfg -> cfg.set("debug.enabled", true));
        host = TestServer.start(folder);
        assertTrue(waitFor("Update check failed"));

        // From now on the check finds 9.9.9, newer than the running plug-in, and the reload runs a
        // fresh check.
        host.run("latest-version 9.9.9");
        host.run("/t4b reload");
        assertTrue(waitFor("[WARNING] [Temp4Boost] Temp4Boost update available: 9.9.9 (running 1.9.3)"));
        assertTrue(log().contains("[WARNING] [Temp4Boost] Download: https://www.spigotmc.org/resources/"));

        // Only lines after this mark are searched, so the earlier update warning does not count.
        int from = host.output().size();
        host.run("latest-version 1.9.3");
        host.run("/t4b reload");
        assertTrue(waitFor("Update checker: running latest published version (1.9.3)"));
        List<String> after = host.output();
        assertFalse(after.subList(from, after.size()).stream().anyMatch(line -> line.startsWith("[WARNING]")));
    }
}
