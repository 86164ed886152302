/*
 * Runs the plug-in on a test host inside a temporary folder and drives it with text commands such
 * as join, click, wait and effects. Each test reads the host's replies, its log and the files in
 * the plug-in's data folder. Every test writes its config with the update check off and starts the
 * host, and stop shuts the host down afterwards. The helpers seed boosts.yml or its backup
 * directly, buy products by clicking shop slots, and read the seconds left on SPEED from the
 * effects reply, so the tests cover expiry, restarts, the legacy file form, the backup fallback
 * and a catalog that fails to load.
 */
package com.galveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Expiry, the action bar, and boosts.yml across restarts, its legacy form, its backup and a broken catalog. */
class BoostPersistenceTest {
    /**
     * Built the same way offline-mode servers derive a UUID from a name, so a seeded entry belongs
     * to the Steve that the host later joins.
     */
    private static final String STEVE_UUID = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();

    @TempDir
    File folder;
    StandInServer host;

    @AfterEach
    void stop() throws Exception {
        // host is null when start threw, or when restart failed after clearing it.
        if (host != null) host.stop();
    }

    private void start(Consumer<YamlConfiguration> edit) throws Exception {
        // No update check: its warning would land at an unknown moment amid the answers read below.
        TestServer.writeConfig(folder, edit.andThen(cfg -> cfg.set("update-checker.enabled", false)));
        host = TestServer.start(folder);
    }

    private void restart() throws Exception {
        host.stop();
        // Cleared before the new start, so that if the start throws, stop does not stop the old
        // host a second time.
        host = null;
        host = TestServer.start(folder);
    }

    private File file(String name) {
        return new File(TestServer.dataFolder(folder), name);
    }

    private String read(String name) throws Exception {
        return Files.readString(file(name).toPath());
    }

    /** Stores Steve's movement.speed with 120 s left, in the current form or the legacy one (the id as a dotted path). */
    private void store(String name, boolean legacy) throws Exception {
        // 120 s ahead; the tests that load this entry expect more than 100 s to remain.
        long expire = System.currentTimeMillis() + 120_000L;
        // The legacy form nests the id's dotted parts as YAML keys; the current form puts id and
        // expire as fields under a single generated key.
        String entry = legacy ? "  movement:\n    speed:\n      expire: " + expire + "\n"
                : "  boost_bW92ZW1lbnQuc3BlZWQ:\n    id: movement.speed\n    expire: " + expire + "\n";
        // The data folder does not exist yet when the file is seeded before the first start.
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), STEVE_UUID + ":\n" + entry);
    }

    /** Buys a movement product from the shop. */
    private void buy(int productSlot) {
        host.run("Steve: /t4b");
        host.run("click Steve 11");
        host.run("click Steve " + productSlot);
        // The purchase is judged only by the reply to the last click.
        assertTrue(host.run("click Steve 11").contains("You bought"));
    }

    /** Seconds of SPEED that `effects Steve` shows, -1 for none. */
    private int speedLeft() {
        // Only the first SPEED line shown with the literal "1" is read; a missing match gives -1.
        Matcher m = Pattern.compile("SPEED 1 (\\d+)").matcher(host.run("effects Steve"));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Joins Steve and reads his SPEED once the join refresh (2 ticks later) has run. */
    private int speedLeftAfterJoin() {
        host.run("join Steve");
        // Half a second gives the two-tick join refresh (0.1 s) plenty of margin.
        host.run("wait 0.5");
        return speedLeft();
    }

    @Test
    void shortBoostsCountDownOnTheActionBarThenExpireAndLeaveBoostsYml() throws Exception {
        start(cfg -> {
            // Five-second durations let expiry happen within the test.
            cfg.set("categories.movement.products.speed.duration-seconds", 5);
            cfg.set("categories.movement.products.jump.duration-seconds", 5);
            // 20 ticks means one action-bar update per second.
            cfg.set("actionbar.interval-ticks", 20);
        });
        host.run("join Steve");
        host.run("money Steve 1000");
        buy(10);
        buy(11);
        String effects = host.run("effects Steve");
        // Both effects show the full five seconds right after buying.
        assertTrue(effects.contains("JUMP_BOOST 1 5") && effects.contains("SPEED 1 5"), effects);
        assertTrue(read("boosts.yml").contains("id: movement.speed"));

        // One line a second, the two boosts in turn, each counting down.
        Matcher bar = Pattern.compile("\\[Steve actionbar] (Speed|Jump Boost): (\\d)s").matcher(host.run("wait 4.2"));
        // shown records the order of boost names across the bar lines. last holds each boost's
        // last seconds and starts at 5, so even the first reading must be below 5.
        List<String> shown = new ArrayList<>();
        Map<String, Integer> last = new HashMap<>();
        while (bar.find()) {
            int seconds = Integer.parseInt(bar.group(2));
            assertTrue(seconds < last.getOrDefault(bar.group(1), 5), bar.group());
            last.put(bar.group(1), seconds);
            shown.add(bar.group(1));
        }
        // A 4.2 s wait at one line per second should show at least three lines.
        assertTrue(shown.size() >= 3, shown.toString());
        // No boost shows twice in a row, so the bar alternates between the two.
        for (int i = 1; i < shown.size(); i++) assertNotEquals(shown.get(i - 1), shown.get(i), shown.toString());

        // The expiry task drops them within a second; the 5-second save task then rewrites the file.
        for (int i = 0; i < 60 && read("boosts.yml").contains("movement."); i++) host.run("wait 0.25");
        assertFalse(read("boosts.yml").contains("movement."), read("boosts.yml"));
        assertEquals("[Steve effects] none", host.run("effects Steve"));
        assertTrue(host.run("/t4b active Steve").contains("Steve has no active boosts."));
    }

    @Test
    void restartRestoresTheTimeLeft() throws Exception {
        start(cfg -> { });
        host.run("join Steve");
        buy(11);
        host.run("wait 2");
        int before = speedLeft();
        // Below 300 shows that the countdown has started since the purchase.
        assertTrue(before < 300, "before " + before);
        restart();
        int after = speedLeftAfterJoin();
        // The restored time is what was left before the restart, not a fresh duration: it may not
        // exceed before and may lose at most 10 s.
        assertTrue(after <= before && after > before - 10, before + " -> " + after);
        // After a restart both the main file and its backup exist.
        assertTrue(file("boosts.yml").isFile() && file("boosts.backup.yml").isFile());
    }

    @Test
    void legacyFormLoadsAndIsRewrittenInTheCurrentForm() throws Exception {
        store("boosts.yml", true);
        start(cfg -> { });
        String stored = read("boosts.yml");
        // Loading the legacy entry rewrites the file at start with the id as a field and no nested
        // "speed:" key.
        assertTrue(stored.contains("  boost_bW92ZW1lbnQuc3BlZWQ:\n    id: movement.speed\n    expire: "), stored);
        assertFalse(stored.contains("speed:"), stored);
        // More than 100 of the seeded 120 s survive the load.
        assertTrue(speedLeftAfterJoin() > 100);
    }

    @Test
    void unparseableBoostsYmlFallsBackToTheBackup() throws Exception {
        store("boosts.backup.yml", false);
        // Unclosed brackets make this YAML unparseable.
        Files.writeString(file("boosts.yml").toPath(), "abc: [unclosed\n  : :\n");
        start(cfg -> { });
        String log = String.join("\n", host.output());
        assertTrue(log.contains("[SEVERE] [Temp4Boost] Failed to read boosts.yml, attempting backup."), log);
        assertTrue(log.contains("[WARNING] [Temp4Boost] Loading boosts from backup file: boosts.backup.yml"), log);
        assertTrue(speedLeftAfterJoin() > 100);
    }

    @Test
    void brokenCatalogKeepsStoredEntriesUntilItLoadsAgain() throws Exception {
        store("boosts.yml", false);
        String stored = read("boosts.yml");
        // A string where a section is expected leaves the catalog unusable, so the stored entry is
        // held back instead of being loaded.
        start(cfg -> cfg.set("categories", "oops"));
        assertTrue(String.join("\n", host.output()).contains("Preserved 1 persisted boost entry because the boost catalog is not usable yet."));
        // Neither the load nor the shutdown save may write the deferred entry away.
        restart();
        // The file is compared with the text that was seeded before any start.
        assertEquals(stored, read("boosts.yml"));

        // This drops the bad categories value; the next reload then reads the full bundled
        // catalog.
        TestServer.writeConfig(folder, cfg -> cfg.set("update-checker.enabled", false));
        assertTrue(host.run("/t4b reload").contains("Configuration reloaded."));
        // The held-back entry loads once the reload makes the catalog usable.
        assertTrue(speedLeftAfterJoin() > 100);
    }
}
