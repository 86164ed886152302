/*
 * Checks that a bought boost's potion effect comes back, or that the boost ends, after death,
 * milk, a world or game mode change and the periodic rescan. Each test writes a config, starts a
 * host, registers a Blocker, joins the player and grants movement.speed. Helpers then read effect
 * and active-boost lines from the host's text answers. loseSpeedByHand must leave the effect
 * missing before any recovery is checked, so the Blocker is switched on only for the ticks around
 * the removal.
 */
package com.galveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Steve holds movement.speed (SPEED, amplifier 1); death, milk, world, game mode and self-heal act on it. */
class EffectRecoveryTest {
    /**
     * JUnit gives each test a fresh directory; the death test points this at a subfolder for its
     * second host, so that host writes its own config and data.
     */
    @TempDir
    File folder;
    /**
     * Set by start and stopped after each test; it stays null if a test fails before start, hence
     * the null check in stop.
     */
    StandInServer host;

    /**
     * Another plug-in refusing new effects while on. A removal by hand alone comes back one tick
     * later through the plug-in's potion-change listener; refusing that re-add leaves the effect
     * missing, so only the refresh or rescan under test can bring it back.
     */
    public static class Blocker implements Listener {
        /**
         * Written on the test thread and read by the listener on the thread that fires the events,
         * so volatile makes the switch visible there.
         */
        volatile boolean on;

        @EventHandler
        public void onEffect(EntityPotionEffectEvent e) {
            // Only additions are cancelled, so the removal by hand itself still goes through.
            if (on && e.getAction() == EntityPotionEffectEvent.Action.ADDED) e.setCancelled(true);
        }
    }

    /**
     * One instance per test object, registered again at every start, so the same flag steers
     * whichever host is running.
     */
    private final Blocker blocker = new Blocker();

    private void write(Consumer<YamlConfiguration> edit) throws Exception {
        // The update-check switch runs after the test's own edit, so it wins even if the edit set
        // that key.
        TestServer.writeConfig(folder, edit.andThen(cfg -> cfg.set("update-checker.enabled", false)));
    }

    /**
     * The config must be on disk before the host starts. The listener is registered on the main
     * thread against App.getInstance(), so it can only be registered once the plug-in is loaded.
     */
    private void start(Consumer<YamlConfiguration> edit) throws Exception {
        write(edit);
        host = TestServer.start(folder);
        host.onMain(() -> {
            Bukkit.getPluginManager().registerEvents(blocker, App.getInstance());
            return null;
        });
        host.run("join Steve");
        host.waitTicks(3);
        // Every test starts with movement.speed granted for free, so there is an effect to lose.
        host.run("/t4b give Steve movement.speed");
    }

    @AfterEach
    void stop() throws Exception {
        if (host != null) host.stop();
    }

    /**
     * Slot 11 opens the Movement category, 10 picks Jump Boost and 11 confirms. The confirm answer
     * carries either the purchase line or the refusal.
     */
    private String buyJump() {
        host.run("Steve: /t4b");
        host.run("click Steve 11");
        host.run("click Steve 10");
        return host.run("click Steve 11");
    }

    /**
     * Two ticks cover the plug-in's re-add one tick after the removal, which the Blocker refuses.
     * The final assertion proves the effect is truly gone before any recovery is tested.
     */
    private void loseSpeedByHand() throws Exception {
        blocker.on = true;
        host.onMain(() -> {
            host.server().getPlayerExact("Steve").removePotionEffect(PotionEffectType.SPEED);
            return null;
        });
        host.waitTicks(2);
        blocker.on = false;
        assertEquals("[Steve effects] none", host.run("effects Steve"));
    }

    private boolean hasSpeed() {
        // Amplifier 1 is followed by the seconds left, which change over time, so only the prefix
        // is compared.
        return host.run("effects Steve").startsWith("[Steve effects] SPEED 1 ");
    }

    private boolean hasNoBoosts() {
        return host.run("/t4b active Steve").contains("Steve has no active boosts.");
    }

    @Test
    void deathKeepsBoostsOrClearsThemWithTheCooldown() throws Exception {
        start(cfg -> {});
        host.run("die Steve");
        host.waitTicks(2);
        host.run("respawn Steve");
        host.waitTicks(3);
        assertTrue(hasSpeed());
        host.stop();

        // A second host with its own config in a subfolder, where death drops boosts and a 60
        // second cooldown applies.
        folder = new File(folder, "lose");
        start(cfg -> {
            cfg.set("death.keep-boosts", false);
            cfg.set("cooldown-seconds", 60);
        });
        host.run("money Steve 1000");
        assertTrue(buyJump().contains("[Steve] [Boosts] You bought Jump Boost"));
        // The second purchase comes right after the first, so the whole 60 seconds are still
        // shown.
        assertTrue(buyJump().contains("[Steve] [Boosts] Please wait 60s before buying again."));
        host.run("die Steve");
        host.run("respawn Steve");
        host.waitTicks(3);
        assertEquals("[Steve effects] none", host.run("effects Steve"));
        assertTrue(hasNoBoosts());
        // Buying again straight after respawn succeeds, so death cleared the cooldown along with
        // the boosts.
        assertTrue(buyJump().contains("[Steve] [Boosts] You bought Jump Boost"));
    }

    @Test
    void milkKeepsOrEndsBoostsByItsBehavior() throws Exception {
        start(cfg -> {});
        // behavior, death.keep-boosts, whether the boost and its effect survive the milk
        String[][] cases = {{"REMOVE", "true", "no"}, {"KEEP", "false", "yes"}, {"MATCH_DEATH", "false", "no"}, {"MATCH_DEATH", "true", "yes"}};
        // Every case runs on the same host: rewrite, reload, then give the boost again, since an
        // earlier case may have removed it.
        for (String[] c : cases) {
            write(cfg -> {
                cfg.set("milk.behavior", c[0]);
                cfg.set("death.keep-boosts", Boolean.parseBoolean(c[1]));
            });
            host.run("/t4b reload");
            host.run("/t4b give Steve movement.speed");
            host.run("drink Steve MILK_BUCKET");
            host.waitTicks(2);
            // "yes" means both the effect and the listed boost remain; the two asserts check that
            // they agree.
            boolean kept = c[2].equals("yes");
            assertEquals(kept, hasSpeed(), c[0] + " " + c[1]);
            assertEquals(!kept, hasNoBoosts(), c[0] + " " + c[1]);
        }
    }

    @Test
    void worldAndGameModeChangesPutTheEffectBack() throws Exception {
        // A rescan interval of 0 leaves the world and game mode changes as the only way the effect
        // can return.
        start(cfg -> cfg.set("self-heal.rescan-interval-seconds", 0));
        loseSpeedByHand();
        host.run("world Steve world_nether");
        host.waitTicks(3);
        assertTrue(hasSpeed());
        loseSpeedByHand();
        host.run("gamemode Steve CREATIVE");
        host.waitTicks(2);
        assertTrue(hasSpeed());
    }

    @Test
    void selfHealRestoresTheEffectOrDropsTheBoostByTheMilkPolicy() throws Exception {
        start(cfg -> cfg.set("self-heal.rescan-interval-seconds", 2));
        loseSpeedByHand();
        // The 2 second interval is 40 ticks at 20 ticks per second, so 42 ticks let at least one
        // rescan run.
        host.waitTicks(42);
        assertTrue(hasSpeed());

        // The interval stays the same, but milk behavior REMOVE makes the rescan drop the boost
        // instead of restoring its effect.
        write(cfg -> {
            cfg.set("self-heal.rescan-interval-seconds", 2);
            cfg.set("milk.behavior", "REMOVE");
        });
        host.run("/t4b reload");
        loseSpeedByHand();
        host.waitTicks(42);
        assertEquals("[Steve effects] none", host.run("effects Steve"));
        assertTrue(hasNoBoosts());
    }
}
