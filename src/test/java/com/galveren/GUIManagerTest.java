/*
 * Drives the boost shop's chest menus end to end, using typed clicks on slot numbers. Menu
 * contents are read back with inv, and results come from the answers to clicks. Each test starts
 * its own host in a named subfolder and joins the player. The tests cover browsing, confirm,
 * cancel and back; permission-locked or hidden entries; refusals by game mode, world, category and
 * overall limits, a shared effect and a cooldown; a shop that locks when saving fails; and
 * re-buying under each stacking mode. Slot numbers follow the default catalog's layout seen in
 * these assertions.
 */
package com.galveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class GUIManagerTest {
    @TempDir
    File dir;

    private StandInServer start(String name, Consumer<YamlConfiguration> edit) throws Exception {
        // Each name gets its own folder under dir, so two hosts in one test never share config or
        // data.
        File folder = new File(dir, name);
        // No update check: its warning would print at an unknown moment amid the answers compared below.
        TestServer.writeConfig(folder, edit.andThen(cfg -> cfg.set("update-checker.enabled", false)));
        StandInServer host = TestServer.start(folder);
        host.run("join Steve");
        return host;
    }

    /** Opens the shop, the category in catSlot and the product in productSlot, then presses confirm. */
    private static String buy(StandInServer host, int catSlot, int productSlot) {
        // Opening the shop fresh each time puts every purchase at a known main menu, whatever
        // screen was open before.
        host.run("Steve: /t4b");
        host.run("click Steve " + catSlot);
        host.run("click Steve " + productSlot);
        return host.run("click Steve 11");
    }

    /**
     * Reads the remaining time of the utility.glow boost on the main thread through the boost
     * manager. It is called only after a glow purchase.
     */
    private static long msLeft(StandInServer host) throws Exception {
        return host.onMain(() -> App.getInstance().getBoostManager()
                .getActiveBoost(host.server().getPlayerExact("Steve").getUniqueId(), "utility.glow").remainingMs());
    }

    @Test
    void browseConfirmCancelBackAndBuy() throws Exception {
        // Base64 of the JSON texture object shown, given to the config with a "base64:" prefix.
        // The inv line below echoes the skin URL from inside it, proving the value was decoded.
        String texture = Base64.getEncoder().encodeToString(
                "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/abc\"}}}".getBytes(StandardCharsets.UTF_8));
        StandInServer host = start("a", cfg -> {
            cfg.set("categories.combat.head-texture", "base64:" + texture);
            // The owner set here shows later as the "owner" line under the Jump Boost head.
            cfg.set("categories.movement.products.jump.head-owner", "Notch");
        });
        assertTrue(host.run("Steve: /t4b").contains("[Steve opens] Boost Shop"));
        String main = host.run("inv Steve");
        // Each lore line prints with the "[Steve inv]    |" prefix, so this joined string checks
        // both the lines and their order.
        assertTrue(main.contains("11 FEATHER Movement\n[Steve inv]    | Move faster and jump higher.\n[Steve inv]    | Products: 2\n"
                + "[Steve inv]    | Active here: 0/unlimited\n[Steve inv]    | Click to open."), main);
        assertTrue(main.contains("13 PLAYER_HEAD Combat") && main.contains("skin http://textures.minecraft.net/texture/abc"), main);
        // Filler panes fill slots 0, 1 and 10 around the category icons.
        assertTrue(main.contains("0 LIGHT_BLUE_STAINED_GLASS_PANE") && main.contains("1 GRAY_STAINED_GLASS_PANE")
                && main.contains("10 BLACK_STAINED_GLASS_PANE"), main);

        // Clicks never move items: not a menu slot, not a shift-click or drag from the player's own inventory.
        host.onMain(() -> {
            // Puts stone in the player's own inventory and drags stone over slots 12 and 40. The
            // shift-click and plain click that follow then have items that could be moved.
            Player steve = host.server().getPlayerExact("Steve");
            steve.getInventory().setItem(0, new ItemStack(Material.STONE));
            steve.drag(new ItemStack(Material.STONE), List.of(12, 40));
            return null;
        });
        host.run("click Steve 36 shift");
        host.run("click Steve 0");
        // The menu text is identical and the stone is still in slot 0, so none of these actions
        // moved anything.
        assertEquals(main, host.run("inv Steve"));
        assertTrue(host.onMain(() -> host.server().getPlayerExact("Steve").getInventory().getItem(0) != null));

        assertTrue(host.run("click Steve 11").contains("[Steve opens] Boosts: Movement"));
        String movement = host.run("inv Steve");
        // Price $250.00 against a $0.00 balance gives both refusal lines. Level II matches
        // amplifier 1, and 5m 0s is the 300 seconds seen in effects after the purchase.
        assertTrue(movement.contains("10 PLAYER_HEAD Jump Boost\n[Steve inv]    | Applies: Jump Boost\n[Steve inv]    | Level: II\n"
                + "[Steve inv]    | Duration: 5m 0s\n[Steve inv]    | Price: $250.00\n[Steve inv]    | Your balance: $0.00\n"
                + "[Steve inv]    | You cannot afford this.\n[Steve inv]    | You cannot buy this right now.\n[Steve inv]    owner Notch"), movement);
        // Speed is free, so it reads "Ready to buy." even with no money.
        assertTrue(movement.contains("11 SUGAR Speed") && movement.contains("Ready to buy.") && movement.contains("49 ARROW Back"), movement);

        assertTrue(host.run("click Steve 10").contains("[Steve opens] Buy Jump Boost?"));
        String confirm = host.run("inv Steve");
        assertTrue(confirm.contains("11 LIME_STAINED_GLASS_PANE Confirm purchase") && confirm.contains("15 RED_STAINED_GLASS_PANE Cancel")
                && confirm.contains("| Click confirm to buy this boost."), confirm);
        // The confirm click refuses, plays the refusal sound and reopens the category instead of
        // closing the menu.
        String poor = host.run("click Steve 11");
        assertTrue(poor.contains("[Steve] [Boosts] You do not have enough money for this boost.")
                && poor.contains("ENTITY_VILLAGER_NO") && poor.contains("[Steve opens] Boosts: Movement"), poor);
        host.run("money Steve 1000");
        host.run("click Steve 10");
        String bought = host.run("click Steve 11");
        assertTrue(bought.contains("[Steve] [Boosts] You bought Jump Boost for $250.00 (5m 0s).") && bought.contains("ENTITY_PLAYER_LEVELUP"), bought);
        assertEquals("[Steve effects] JUMP_BOOST 1 300", host.run("effects Steve"));
        // 1000 minus the 250 price leaves 750.
        assertEquals("[money] Steve $750.00", host.run("money Steve"));
        // The timer already reads 4m 59s, and the product now shows as active rather than buyable.
        assertTrue(host.run("inv Steve").contains("| Active: 4m 59s left\n[Steve inv]    | Already active."));

        // Cancel goes back to the category, back to the main menu; the free product needs no money.
        host.run("money Steve 0");
        // Slot 11 in the reopened category opens Speed's confirm screen, and slot 15 on it is
        // Cancel.
        host.run("click Steve 11");
        String cancel = host.run("click Steve 15");
        assertTrue(cancel.contains("[Steve] [Boosts] Purchase cancelled.") && cancel.contains("[Steve opens] Boosts: Movement"), cancel);
        assertTrue(host.run("click Steve 49").contains("[Steve opens] Boost Shop"));
        // Speed costs $0.00, so the purchase succeeds even with the balance set to 0.
        assertTrue(buy(host, 11, 11).contains("You bought Speed for $0.00 (5m 0s)."));
        assertTrue(host.run("effects Steve").contains("SPEED 1 300"));
        host.stop();
    }

    @Test
    void permissionsLockOrHide() throws Exception {
        // Locks the Combat category and the Jump Boost product behind generated permission nodes.
        Consumer<YamlConfiguration> protect = cfg -> {
            cfg.set("categories.combat.permission-required", true);
            cfg.set("categories.movement.products.jump.permission-required", true);
        };
        // Without hide flags, locked entries stay visible but show Locked, and clicking them is
        // refused.
        StandInServer host = start("shown", protect);
        host.run("Steve: /t4b");
        assertTrue(host.run("inv Steve").contains("13 IRON_SWORD Combat\n[Steve inv]    | Hit harder and take less damage.\n"
                + "[Steve inv]    | Products: 2\n[Steve inv]    | Active here: 0/unlimited\n[Steve inv]    | Locked.\n"
                + "[Steve inv]    | You do not have access to this category."));
        assertTrue(host.run("click Steve 13").contains("[Steve] [Boosts] You cannot use the Combat category."));
        host.run("click Steve 11");
        assertTrue(host.run("inv Steve").contains("| Your balance: $0.00\n[Steve inv]    | Locked.\n[Steve inv]    | You do not have access to this boost."));
        assertTrue(host.run("click Steve 10").contains("[Steve] [Boosts] You cannot buy Jump Boost."));
        // Only the category node is granted, so Combat opens while Jump Boost stays locked.
        host.run("perm Steve temp4boost.category.combat true");
        host.run("Steve: /t4b");
        assertTrue(host.run("click Steve 13").contains("[Steve opens] Boosts: Combat"));
        host.stop();

        // The same locks plus both hide flags remove locked entries from the menus altogether.
        host = start("hidden", protect.andThen(cfg -> {
            cfg.set("permissions.categories.hide-without-permission", true);
            cfg.set("permissions.products.hide-without-permission", true);
        }));
        host.run("Steve: /t4b");
        String main = host.run("inv Steve");
        assertFalse(main.contains("Combat"), main);
        assertTrue(main.contains("11 FEATHER Movement"), main);
        host.run("click Steve 11");
        String movement = host.run("inv Steve");
        assertFalse(movement.contains("Jump Boost"), movement);
        // With Jump Boost hidden, Speed moves up into slot 10.
        assertTrue(movement.contains("10 SUGAR Speed"), movement);
        host.stop();
    }

    @Test
    void purchaseRefusals() throws Exception {
        // Adds a free 60 second Swift product in Utility that applies SPEED, the same effect as
        // Movement's Speed. The limits allow two active boosts overall and one in Movement.
        StandInServer host = start("limits", cfg -> {
            cfg.set("restrictions.disabled-worlds", List.of("world_nether"));
            cfg.set("max-simultaneous", 2);
            cfg.set("categories.movement.limits.max-active", 1);
            cfg.set("categories.utility.products.swift.effect", "SPEED");
            cfg.set("categories.utility.products.swift.duration-seconds", 60);
            cfg.set("categories.utility.products.swift.price", 0);
        });
        host.run("money Steve 1000");
        host.run("gamemode Steve CREATIVE");
        // Creative mode is checked before anything else; the world check follows once the player
        // is back in survival.
        assertTrue(buy(host, 11, 11).contains("[Steve] [Boosts] Boosts cannot be bought in creative mode."));
        host.run("gamemode Steve SURVIVAL");
        host.run("world Steve world_nether");
        assertTrue(buy(host, 11, 11).contains("[Steve] [Boosts] Boosts cannot be bought in this world."));
        host.run("world Steve world");
        assertTrue(buy(host, 11, 11).contains("You bought Speed"));
        host.run("Steve: /t4b");
        host.run("click Steve 15");
        // Products sort by name as categories do (colour codes included): Night Vision, Haste, Swift.
        assertTrue(host.run("inv Steve").contains("12 POTION Swift\n[Steve inv]    | Applies: Speed\n[Steve inv]    | Level: I\n"
                + "[Steve inv]    | Duration: 1m 0s\n[Steve inv]    | Price: $0.00\n[Steve inv]    | Your balance: $1,000.00\n"
                + "[Steve inv]    | Blocked: Speed has the same effect.\n[Steve inv]    | You cannot buy this right now."));
        // Utility slot 12 is Swift, which shares SPEED with the active Speed boost, so it is
        // refused.
        assertTrue(buy(host, 15, 12).contains("[Steve] [Boosts] You already have a boost with this effect active: Speed."));
        // Movement already holds one active boost, its max-active, so Jump Boost in slot 10 is
        // refused.
        assertTrue(buy(host, 11, 10).contains("[Steve] [Boosts] You already have 1 active boost(s) from Movement."));
        // Strength brings the total to two, the max-simultaneous value, so every later purchase
        // hits the overall limit.
        assertTrue(buy(host, 13, 11).contains("You bought Strength"));
        host.run("click Steve 49");
        host.run("click Steve 15");
        assertTrue(host.run("inv Steve").contains("| Limit reached (2 active).\n[Steve inv]    | You cannot buy this right now."));
        // Utility slot 11 is Haste, refused by the overall limit of 2.
        assertTrue(buy(host, 15, 11).contains("[Steve] [Boosts] You already have the most boosts allowed (2)."));
        host.stop();

        host = start("cooldown", cfg -> cfg.set("cooldown-seconds", 30));
        assertTrue(buy(host, 11, 11).contains("You bought Speed"));
        // Either 30 or 29 is accepted, because a second boundary may pass between the two
        // purchases.
        assertTrue(buy(host, 15, 11).matches("(?s).*\\[Steve] \\[Boosts] Please wait (30|29)s before buying again\\..*"));
        host.stop();
    }

    @Test
    void lockedShopRefusesClicks() throws Exception {
        StandInServer host = start("locked", cfg -> { });
        host.run("Steve: /t4b");
        // Opens Movement and then Speed's confirm screen, so the failing save happens on the
        // confirm click.
        host.run("click Steve 11");
        host.run("click Steve 11");
        // boosts.yml cannot be written: the purchase is rolled back and the shop locks.
        File data = TestServer.dataFolder(new File(dir, "locked"));
        // The trailing "/x" makes mkdirs create boosts.yml and its backup as directories, so
        // neither can be written as a file.
        assertTrue(new File(data, "boosts.yml/x").mkdirs() && new File(data, "boosts.backup.yml/x").mkdirs());
        String failed = host.run("click Steve 11");
        assertTrue(failed.contains("[Steve] [Boosts] The payment failed. Nothing was charged.")
                && failed.contains("[Steve] [Boosts] The shop is unavailable right now."), failed);
        // Once locked, even Cancel is refused with the same message.
        assertTrue(host.run("click Steve 15").contains("[Steve] [Boosts] The shop is unavailable right now."));
        // Only the player's Crafting view is left, so the shop menu was closed.
        assertEquals("[Steve inv] Crafting", host.run("inv Steve"));
        host.stop();
    }

    @Test
    void rebuyUnderEachStackingMode() throws Exception {
        Consumer<YamlConfiguration> glow = cfg -> {
            cfg.set("categories.utility.products.glow.effect", "GLOWING");
            cfg.set("categories.utility.products.glow.duration-seconds", 6);
            cfg.set("categories.utility.products.glow.price", 0);
        };
        // Glow sorts after the coloured names into slot 12; after a purchase the category menu is open
        // again; effects prints whole seconds left.
        StandInServer host = start("deny", glow);
        // No stacking mode is set here, and re-buying an active boost is refused.
        buy(host, 15, 12);
        assertTrue(host.run("inv Steve").contains("| Already active."));
        assertTrue(host.run("click Steve 12").contains("[Steve opens] Buy Glow?"));
        assertTrue(host.run("click Steve 11").contains("[Steve] [Boosts] You already have this boost active."));
        host.stop();

        host = start("extend", glow.andThen(cfg -> cfg.set("stacking-mode", "EXTEND")));
        buy(host, 15, 12);
        assertTrue(host.run("inv Steve").contains("| Click to extend."));
        host.run("click Steve 12");
        assertTrue(host.run("click Steve 11").contains("You bought Glow"));
        // Amplifier 0; the two 6 second purchases add up to 12 seconds left.
        assertEquals("[Steve effects] GLOWING 0 12", host.run("effects Steve"));
        host.stop();

        // REFRESH restarts the timer; HYBRID restarts it while half a duration or more is left, else
        // extends it. Close to the effect's own time, the expiry shows in the boost, not in effects.
        host = start("refresh", glow.andThen(cfg -> cfg.set("stacking-mode", "REFRESH")));
        buy(host, 15, 12);
        assertTrue(host.run("inv Steve").contains("| Click to restart the timer."));
        host.run("wait 1.5");
        buy(host, 15, 12);
        // About 4.5 seconds were left after the 1.5 second wait; a restart puts it back to just
        // under 6 seconds. Extending would have given about 10.5 seconds, outside the range
        // checked.
        long left = msLeft(host);
        assertTrue(left > 5_000 && left <= 6_000, "" + left);
        host.stop();

        host = start("hybrid", glow.andThen(cfg -> cfg.set("stacking-mode", "HYBRID")));
        buy(host, 15, 12);
        assertTrue(host.run("inv Steve").contains("| Click to restart the timer."));
        host.run("wait 1.5");
        // 4.5 seconds left is at least half of 6, so HYBRID restarts the timer, as in REFRESH.
        buy(host, 15, 12);
        left = msLeft(host);
        assertTrue(left > 5_000 && left <= 6_000, "" + left);
        // After 4 more seconds, under 3 are left, which is less than half, so the button now
        // offers to extend.
        host.run("wait 4");
        host.run("Steve: /t4b");
        host.run("click Steve 15");
        assertTrue(host.run("inv Steve").contains("| Click to extend."));
        host.run("click Steve 12");
        host.run("click Steve 11");
        left = msLeft(host);
        // The roughly 1.5 to 2 seconds left plus 6 gives about 7.5 to 8 seconds, checked as above
        // 6 and at most 8 seconds.
        assertTrue(left > 6_000 && left <= 8_000, "" + left);
        host.stop();
    }
}
