/*
 * Checks the /t4b subcommands end to end by running commands on the test host as the console,
 * Steve or Alex and comparing whole replies. Each reply line carries its recipient in brackets,
 * and console replies carry no tag. start writes the config with the update check off, starts the
 * host, joins both players and makes Alex an operator; stop runs after each test. Replies are
 * compared exactly, so any change to the bundled message texts, the prefix or the default
 * durations breaks these assertions.
 */
package com.galveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Steve is a plain player, Alex an operator; texts are the bundled config.yml's, colours stripped. */
class CommandManagerTest {
    /**
     * The one denial text that every admin-only subcommand shares, prefix included.
     */
    private static final String NO_PERMISSION = "[Boosts] You do not have permission to do that.";

    @TempDir
    File folder;
    StandInServer host;

    private void start(Consumer<YamlConfiguration> edit) throws Exception {
        // No update check, whose log line could land in any answer.
        TestServer.writeConfig(folder, edit.andThen(cfg -> cfg.set("update-checker.enabled", false)));
        host = TestServer.start(folder);
        host.run("join Steve");
        host.run("join Alex");
        host.run("op Alex");
    }

    @AfterEach
    void stop() throws Exception {
        if (host != null) host.stop();
    }

    @Test
    void t4bOpensTheShopForPlayersOnly() throws Exception {
        start(cfg -> { });
        assertTrue(host.run("Steve: /t4b").startsWith("[Steve opens] Boost Shop"));
        // The console gets this refusal untagged, since it cannot open a shop.
        assertEquals("[Boosts] Only players can use this.", host.run("/t4b"));
        // Taking away temp4boost.use denies Steve even the bare command.
        host.run("perm Steve temp4boost.use false");
        assertEquals("[Steve] " + NO_PERMISSION, host.run("Steve: /t4b"));
        // An unknown subcommand is answered with the list of valid ones.
        assertEquals("[Steve] [Boosts] Unknown subcommand. Use /t4b, active, give, remove, clear or reload.", host.run("Steve: /t4b shop"));
    }

    @Test
    void aLockedShopDoesNotOpen() throws Exception {
        // With no categories at all, the shop is locked.
        start(cfg -> cfg.set("categories", null));
        assertEquals("[Steve] [Boosts] The shop is unavailable right now.", host.run("Steve: /t4b"));
    }

    @Test
    void giveStartsTheBoostAndTellsBothPlayers() throws Exception {
        start(cfg -> { });
        // Two lines in one reply: the giver's confirmation comes first, then the recipient's
        // notice.
        assertEquals("[Alex] [Boosts] Gave Speed to Steve.\n[Steve] [Boosts] You received the boost Speed.",
                host.run("Alex: /t4b give Steve speed"));
        assertTrue(host.run("effects Steve").contains("SPEED 1"));
        // Errors are checked in turn: an unknown boost, an unknown player, then a missing
        // argument.
        assertEquals("[Alex] [Boosts] Unknown boost id: fly", host.run("Alex: /t4b give Steve fly"));
        assertEquals("[Alex] [Boosts] Player not found: Herobrine", host.run("Alex: /t4b give Herobrine speed"));
        assertEquals("[Alex] [Boosts] Usage: /t4b give <player> <boost>", host.run("Alex: /t4b give Steve"));
        assertEquals("[Steve] " + NO_PERMISSION, host.run("Steve: /t4b give Steve haste"));
    }

    @Test
    void activeListsBoostsSoonestEndingFirst() throws Exception {
        start(cfg -> { });
        String empty = "[Alex] ---------- Active boosts of Alex (0) ----------\n[Alex] Alex has no active boosts.\n"
                + "[Alex] ------------------------------------";
        // With no boosts, the header still shows the count 0.
        assertEquals(empty, host.run("Alex: /t4b active"));

        host.run("/t4b give Steve combat.strength");
        host.run("/t4b give Steve speed");
        // Two ticks after giving, the times read just under the full durations: 4m 59s and 9m 59s.
        host.waitTicks(2);
        String list = "[Steve] ---------- Active boosts of Steve (2) ----------\n"
                + "[Steve] - Speed II (Movement): 4m 59s\n[Steve] - Strength I (Combat): 9m 59s\n"
                + "[Steve] ------------------------------------";
        assertEquals(list, host.run("Steve: /t4b active"));
        assertEquals(list.replace("[Steve]", "[Alex]"), host.run("Alex: /t4b active Steve"));
        // Steve may see only his own list.
        assertEquals("[Steve] " + NO_PERMISSION, host.run("Steve: /t4b active Alex"));
        assertEquals("[Alex] [Boosts] Player not found: Herobrine", host.run("Alex: /t4b active Herobrine"));
        // The console has no boosts of its own, so it must name a player.
        assertEquals("[Boosts] Usage: /t4b active [player]", host.run("/t4b active"));
    }

    @Test
    void removeEndsOneBoostAndItsEffect() throws Exception {
        start(cfg -> { });
        host.run("/t4b give Steve speed");
        host.run("/t4b give Steve haste");
        // Remove accepts the full id here and the short "speed" below.
        assertEquals("[Alex] [Boosts] Removed Speed from Steve.", host.run("Alex: /t4b remove Steve movement.speed"));
        String effects = host.run("effects Steve");
        // Only the removed boost's effect ends; HASTE stays.
        assertTrue(!effects.contains("SPEED") && effects.contains("HASTE"), effects);
        assertEquals("[Alex] [Boosts] Steve does not have Speed active.", host.run("Alex: /t4b remove Steve speed"));
        assertEquals("[Alex] [Boosts] Unknown boost id: fly", host.run("Alex: /t4b remove Steve fly"));
    }

    @Test
    void clearEndsEveryBoost() throws Exception {
        start(cfg -> { });
        host.run("/t4b give Steve speed");
        host.run("/t4b give Steve haste");
        assertEquals("[Alex] [Boosts] Cleared all boosts of Steve.", host.run("Alex: /t4b clear Steve"));
        assertTrue(host.run("Steve: /t4b active").contains("Steve has no active boosts."));
        // Clearing also ends the potion effects, not just the list entries.
        assertTrue(!host.run("effects Steve").contains("HASTE"));
        assertEquals("[Alex] [Boosts] Usage: /t4b clear <player>", host.run("Alex: /t4b clear"));
    }

    @Test
    void reloadReadsTheConfigAgain() throws Exception {
        start(cfg -> { });
        File config = new File(TestServer.dataFolder(folder), "config.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(config);
        // The changed text lives only on disk until a reload reads it.
        cfg.set("messages.admin.cleared", "&aAll gone: {player}");
        cfg.save(config);
        // The denied reload happens first, so the new text is not yet loaded when Alex reloads.
        assertEquals("[Steve] " + NO_PERMISSION, host.run("Steve: /t4b reload"));
        assertTrue(host.run("Alex: /t4b reload").contains("[Alex] [Boosts] Configuration reloaded."));
        assertEquals("[Alex] [Boosts] All gone: Steve", host.run("Alex: /t4b clear Steve"));

        // Unclosed brackets make the file unparseable.
        Files.writeString(config.toPath(), "messages: [\n");
        assertTrue(host.run("Alex: /t4b reload").contains("[Alex] [Boosts] Reload failed."));
        // A failed reload keeps the config that loaded before it.
        assertEquals("[Alex] [Boosts] All gone: Steve", host.run("Alex: /t4b clear Steve"));
    }

    @Test
    void tabOffersWhatTheSenderMayUse() throws Exception {
        start(cfg -> { });
        // Alex sees every subcommand in a fixed order; Steve sees only active.
        assertEquals("[Alex tab] active, give, remove, clear, reload", host.run("tab Alex /t4b "));
        assertEquals("[Steve tab] active", host.run("tab Steve /t4b "));
        // The typed prefix filters the list: "re" matches remove and reload.
        assertEquals("[Alex tab] remove, reload", host.run("tab Alex /t4b re"));
        // Lower-case "st" still offers Steve.
        assertEquals("[Alex tab] Steve", host.run("tab Alex /t4b give st"));
        // After the player, all full boost ids are offered in sorted order.
        assertEquals("[Alex tab] combat.resistance, combat.strength, movement.jump, movement.speed, utility.haste, utility.night_vision",
                host.run("tab Alex /t4b give Steve "));
        // Steve may not use give, so nothing is offered.
        assertEquals("[Steve tab] (none)", host.run("tab Steve /t4b give "));
    }

    @Test
    void configuredAliasAnswersLikeT4bUntilRemoved() throws Exception {
        start(cfg -> cfg.set("command-aliases", List.of("boost")));
        // The alias reply must match the /t4b reply exactly.
        assertEquals(host.run("Steve: /t4b active"), host.run("Steve: /boost active"));
        assertEquals("[Steve tab] active", host.run("tab Steve /boost "));

        File config = new File(TestServer.dataFolder(folder), "config.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(config);
        // An empty alias list, once reloaded, removes /boost from the server.
        cfg.set("command-aliases", List.of());
        cfg.save(config);
        host.run("Alex: /t4b reload");
        // The server's own unknown-command text shows that /boost is gone.
        assertEquals("[Steve] Unknown command. Type \"/help\" for help.", host.run("Steve: /boost active"));
    }
}
