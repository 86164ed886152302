/*
 * Tests how the plug-in follows the economy service coming and going, and how it registers
 * permission nodes generated from the catalog and rebuilds them on reload. It also checks that a
 * reload which reads a broken, invalid or missing config.yml keeps the catalog already loaded.
 * Each test writes a config, starts the host with the player holding 1000, then buys through the
 * menus and reads the answers. Balances show Jump Boost at 250, Strength at 500 and Speed free.
 */
package com.galveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Economy coming and going, generated permission nodes, and reloads that must keep the previous catalog. */
class ReloadEconomyPermissionTest {
    @TempDir
    File folder;
    StandInServer host;

    private void write(Consumer<YamlConfiguration> edit) throws Exception {
        // No update check, whose log line could land in any answer.
        TestServer.writeConfig(folder, edit.andThen(cfg -> cfg.set("update-checker.enabled", false)));
    }

    private void start(Consumer<YamlConfiguration> edit) throws Exception {
        write(edit);
        host = TestServer.start(folder);
        host.run("join Steve");
        // Every test begins with 1000, enough for any two paid default products.
        host.run("money Steve 1000");
    }

    /** Main menu slots: movement 11, combat 13, utility 15; confirm is slot 11. */
    private String buy(int catSlot, int productSlot) {
        host.run("Steve: /t4b");
        host.run("click Steve " + catSlot);
        host.run("click Steve " + productSlot);
        return host.run("click Steve 11");
    }

    private Map<String, Boolean> children(String node) throws Exception {
        // Copies the node's children on the main thread, so the map is compared after it leaves
        // the server thread.
        return host.onMain(() -> Map.copyOf(Bukkit.getPluginManager().getPermission(node).getChildren()));
    }

    @AfterEach
    void stop() throws Exception {
        if (host != null) host.stop();
    }

    @Test
    void economyOffBlocksPaidProductsAndEconomyOnHooksAgain() throws Exception {
        start(cfg -> { });
        // Once the provider is unregistered, the plug-in logs that paid products will be blocked.
        assertTrue(host.run("economy off").contains("Economy provider was unregistered. Paid products will be blocked"));
        assertTrue(buy(11, 10).contains("[Steve] [Boosts] The economy is not ready yet. Paid boosts cannot be bought right now."));
        // A reload while the economy is gone starts in LIMITED mode instead of failing.
        String reload = host.run("/t4b reload");
        assertTrue(reload.contains("Economy: waiting or missing; paid purchases are blocked")
                && reload.contains("Mode: LIMITED (Paid products are blocked until Vault and an economy provider are available.)"), reload);
        // Speed is free, so it still sells in LIMITED mode.
        assertTrue(buy(11, 11).contains("You bought Speed"));

        assertTrue(host.run("economy on").contains("Hooked economy: StandInEconomy via ServiceRegister"));
        // 1000 minus Jump Boost's 250 leaves 750.
        assertTrue(buy(11, 10).contains("[Steve] [Boosts] You bought Jump Boost for $250.00 (5m 0s)."));
        assertEquals("[money] Steve $750.00", host.run("money Steve"));

        // Another provider, even of higher priority, neither replaces the hooked one nor unhooks it when it leaves.
        host.onMain(() -> {
            // A second provider at Highest priority is registered under the Vault plug-in and then
            // unregistered at once.
            Economy other = new Economy();
            Bukkit.getServicesManager().register(Economy.class, other, Bukkit.getPluginManager().getPlugin("Vault"), ServicePriority.Highest);
            Bukkit.getServicesManager().unregister(Economy.class, other);
            return null;
        });
        // Still only the line from "economy off", so the second provider's leaving did not unhook
        // the first.
        assertEquals(1, host.output().stream().filter(l -> l.contains("Economy provider was unregistered")).count());
        assertTrue(buy(13, 11).contains("You bought Strength"));
        // Strength's 500 came off the hooked provider's balance: 750 to 250.
        assertEquals("[money] Steve $250.00", host.run("money Steve"));
    }

    @Test
    void generatedPermissionsFollowTheCatalog() throws Exception {
        // Two categories and one product need permission, which the log counts and the wildcard
        // children below reflect.
        Consumer<YamlConfiguration> protect = cfg -> {
            cfg.set("categories.combat.permission-required", true);
            cfg.set("categories.utility.permission-required", true);
            cfg.set("categories.movement.products.jump.permission-required", true);
        };
        start(protect);
        assertTrue(String.join("\n", host.output()).contains("Registered generated permissions: categories=2, products=1."));
        assertEquals(Map.of("temp4boost.category.combat", true, "temp4boost.category.utility", true), children("temp4boost.category.*"));
        assertEquals(Map.of("temp4boost.product.movement.jump", true), children("temp4boost.product.*"));
        // Default FALSE means the player lacks the node until it is granted.
        assertEquals(PermissionDefault.FALSE, host.onMain(() -> Bukkit.getPluginManager().getPermission("temp4boost.category.combat").getDefault()));

        host.run("Steve: /t4b");
        assertTrue(host.run("click Steve 13").contains("[Steve] [Boosts] You cannot use the Combat category."));
        host.run("perm Steve temp4boost.category.combat true");
        assertTrue(host.run("click Steve 13").contains("[Steve opens] Boosts: Combat"));
        host.run("click Steve 49");
        assertTrue(host.run("click Steve 15").contains("[Steve] [Boosts] You cannot use the Utility category."));
        // The wildcard grants Utility through its children.
        host.run("perm Steve temp4boost.category.* true");
        assertTrue(host.run("click Steve 15").contains("[Steve opens] Boosts: Utility"));

        // Taking the category out of config.yml drops its node at reload.
        write(protect.andThen(cfg -> cfg.set("categories.utility", null)));
        // With Utility gone, the counts drop to one category, and the wildcard keeps only Combat.
        assertTrue(host.run("/t4b reload").contains("Registered generated permissions: categories=1, products=1."));
        assertNull(host.onMain(() -> Bukkit.getPluginManager().getPermission("temp4boost.category.utility")));
        assertEquals(Map.of("temp4boost.category.combat", true), children("temp4boost.category.*"));
    }

    @Test
    void failedReloadsKeepThePreviousCatalog() throws Exception {
        start(cfg -> { });
        File config = new File(TestServer.dataFolder(folder), "config.yml");
        // The version stays current while an unclosed flow sequence makes the YAML unparseable.
        Files.writeString(config.toPath(), "config-version: " + App.CURRENT_CONFIG_VERSION + "\ncategories: [unclosed\n");
        String broken = host.run("/t4b reload");
        assertTrue(broken.contains("Reload aborted: config.yml could not be parsed safely. The previous runtime was kept.")
                && broken.contains("[Boosts] Reload failed. The previous configuration is still in use; see the console."), broken);
        // The previous catalog still sells Speed after the failed reload.
        assertTrue(buy(11, 11).contains("[Steve] [Boosts] You bought Speed for $0.00 (5m 0s)."));

        write(cfg -> {
            // Every product in every category gets an unknown effect, so none survive validation.
            for (String cat : cfg.getConfigurationSection("categories").getKeys(false)) {
                for (String id : cfg.getConfigurationSection("categories." + cat + ".products").getKeys(false)) {
                    cfg.set("categories." + cat + ".products." + id + ".effect", "NOT_AN_EFFECT");
                }
            }
        });
        String invalid = host.run("/t4b reload");
        // The reload keeps the old 3 categories and 6 products rather than loading an empty
        // catalog.
        assertTrue(invalid.contains("No valid boost products were loaded.")
                && invalid.contains("Keeping the previous in-memory catalog") && invalid.contains("Catalog: 3 categories, 6 products"), invalid);
        assertTrue(buy(13, 11).contains("You bought Strength"));
        // Amplifier 0 for 600 seconds, from the catalog kept in memory.
        assertTrue(host.run("effects Steve").contains("STRENGTH 0 600"));

        assertTrue(config.delete());
        // With the file deleted, the reload stops before reading anything.
        String missing = host.run("/t4b reload");
        assertTrue(missing.contains("Reload aborted: config.yml is missing") && missing.contains("Reload failed."), missing);
    }
}
