package com.galveren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class T4BExpansionTest {
    /**
     * Asks for every placeholder kind in one papi call, joined by |, so one assertion checks them
     * all in a fixed order.
     */
    private static final String ALL = "%t4b_active_count%|%t4b_has_active%|%t4b_has_speed%|%t4b_time_movement.speed%"
            + "|%t4b_boost_speed%|%t4b_next%|%t4b_list%|%t4b_status%";

    @TempDir
    File folder;
    StandInServer host;

    @BeforeEach
    void start() throws Exception {
        TestServer.writeConfig(folder, cfg -> {
            cfg.set("update-checker.enabled", false);
            cfg.set("placeholderapi.outputs.empty", "-");
            cfg.set("placeholderapi.outputs.no-active", "none");
            cfg.set("placeholderapi.outputs.boolean-true", "yes");
            cfg.set("placeholderapi.outputs.boolean-false", "no");
            cfg.set("placeholderapi.outputs.list-separator", ", ");
            cfg.set("placeholderapi.formats.time", "T{time}");
            cfg.set("placeholderapi.formats.boost-display", "{boost} {roman} {time}");
            cfg.set("placeholderapi.formats.next-display", "next {boost} {time}");
            cfg.set("placeholderapi.formats.list-entry", "{boost}={time}");
            cfg.set("placeholderapi.formats.status-single", "one {boost} {time}");
            cfg.set("placeholderapi.formats.status-multiple", "{count} boosts");
            cfg.set("categories.movement.products.speed.name", "Speed");
            cfg.set("categories.combat.products.strength.name", "Strength");
        });
        host = TestServer.start(folder);
        host.run("join Steve");
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /** The [papi] line, with a time just under 5 or 10 minutes written as 5m or 10m. */
    private String papi(String who, String text) {
        return host.run("papi " + who + " " + text).strip()
                .replaceAll("4m 5\\ds", "5m").replaceAll("9m 5\\ds", "10m");
    }

    @Test
    void placeholdersFollowTheActiveBoosts() {
        // With no boost, count is 0, both booleans give the boolean-false output, time and boost
        // give the empty output, and next, list and status give the no-active output.
        assertEquals("[papi] 0|no|no|-|-|none|none|none", papi("Steve", ALL));

        host.run("/t4b give Steve movement.speed");
        assertEquals("[papi] 1|yes|yes|T5m|Speed II 5m|next Speed 5m|Speed=5m|one Speed 5m", papi("Steve", ALL));

        host.run("/t4b give Steve combat.strength");
        // A second boost switches status to status-multiple, and the list joins both entries with
        // the list-separator.
        assertEquals("[papi] 2|yes|yes|T5m|Speed II 5m|next Speed 5m|Speed=5m, Strength=10m|2 boosts", papi("Steve", ALL));
        // The time placeholder also accepts the product id alone, without its category.
        assertEquals("[papi] Strength I 10m|T10m", papi("Steve", "%t4b_boost_combat.strength%|%t4b_time_strength%"));

        // A PlaceholderAPI reload keeps the expansion.
        PlaceholderAPI.reload(false);
        // reload(false) drops every expansion that does not persist, so an answer here means the
        // expansion persists.
        assertEquals("[papi] 2", papi("Steve", "%t4b_active_count%"));
    }

    @Test
    void unknownIdsPlaceholdersAndOfflinePlayers() {
        host.run("/t4b give Steve movement.speed");
        // Unknown ids give the boolean-false or empty output, while an unknown placeholder, or has
        // without an id, stays as typed because the expansion returns null for it.
        assertEquals("[papi] no|-|-|%t4b_foo%|%t4b_has%", papi("Steve", "%t4b_has_nosuch%|%t4b_time_nosuch%|%t4b_boost_nosuch%|%t4b_foo%|%t4b_has%"));

        host.run("quit Steve");
        // Once Steve is offline, even the count and boolean placeholders give the empty output.
        assertEquals("[papi] -|-", papi("Steve", "%t4b_active_count%|%t4b_has_speed%"));
    }
}
