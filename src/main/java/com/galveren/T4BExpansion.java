/*
 * Answers PlaceholderAPI requests under the t4b identifier from the requesting player's active
 * boosts, taken in soonest-ending order. onRequest first rejects keys outside its known set with
 * null, then handles the fixed keys in one switch and the has_, time_ and boost_ keys by splitting
 * at the first underscore. Every answer is a config text: output gives a fixed text from
 * placeholderapi.outputs, format fills a placeholderapi.formats text with one boost's name, Roman
 * level and time left, and both colour it through Msg.color. A player who is not online gets the
 * "empty" output.
 */
package com.galveren;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion %t4b_...%: answers from the requesting player's active boosts with the
 * texts of placeholderapi.outputs and placeholderapi.formats.
 */
final class T4BExpansion extends PlaceholderExpansion {
    private final App plugin;

    T4BExpansion(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "t4b";
    }

    @Override
    public String getAuthor() {
        List<String> authors = plugin.getDescription().getAuthors();
        // plugin.yml may list no authors, so an empty list gives an empty string rather than
        // failing on get(0).
        return authors.isEmpty() ? "" : authors.get(0);
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Lower-casing makes "Active_Count" and "active_count" the same key, and it also
        // lower-cases the boost id passed to resolveBoostId.
        String key = params.toLowerCase(Locale.ROOT);
        // "has_active" also starts with "has_", but the switch below catches it before the prefix
        // handling does.
        boolean known = key.equals("active_count") || key.equals("has_active") || key.equals("next") || key.equals("list")
                || key.equals("status") || key.startsWith("has_") || key.startsWith("time_") || key.startsWith("boost_");
        // Returning null tells PlaceholderAPI that this placeholder is unknown, so it is left as
        // it stands.
        if (!known) return null;
        Player p = offline == null ? null : offline.getPlayer();
        if (p == null) return output("empty");

        BoostManager boosts = plugin.getBoostManager();
        // The order matters below: next and status-single read index 0, and list keeps this order.
        List<ActiveBoost> active = boosts.getActiveBoostsSoonestFirst(p.getUniqueId());

        switch (key) {
            case "active_count":
                return String.valueOf(active.size());
            case "has_active":
                return output(active.isEmpty() ? "boolean-false" : "boolean-true");
            case "next":
                return active.isEmpty() ? output("no-active") : format("next-display", active.get(0));
            case "list":
                if (active.isEmpty()) return output("no-active");
                List<String> entries = new ArrayList<>();
                for (ActiveBoost ab : active) entries.add(format("list-entry", ab));
                // With one boost there is no separator; with two, the list-separator output goes
                // once between the entries.
                return String.join(output("list-separator"), entries);
            case "status":
                if (active.isEmpty()) return output("no-active");
                if (active.size() == 1) return format("status-single", active.get(0));
                // status-multiple gets only {count}: three active boosts fill it with 3.
                return Msg.color(Msg.applyPlaceholders(plugin.getConfig().getString("placeholderapi.formats.status-multiple"),
                        Map.of("{count}", String.valueOf(active.size()))));
            default:
                break;
        }

        // has_<boost>, time_<boost>, boost_<boost>: an id that resolves to no product is simply not active.
        int cut = key.indexOf('_');
        // cut is never -1 here, because every key left starts with has_, time_ or boost_. For
        // "has_night_vision", cut is 3, the prefix is "has" and the id is "night_vision", with its
        // inner underscore kept.
        String id = boosts.resolveBoostId(key.substring(cut + 1));
        ActiveBoost ab = id == null ? null : boosts.getActiveBoost(p.getUniqueId(), id);
        switch (key.substring(0, cut)) {
            case "has":
                return output(ab == null ? "boolean-false" : "boolean-true");
            case "time":
                return ab == null ? output("empty") : format("time", ab);
            // Only the "boost" prefix can reach this branch, because has and time are matched
            // above.
            default:
                return ab == null ? output("empty") : format("boost-display", ab);
        }
    }

    /**
     * Outputs are only coloured; they take no placeholders.
     */
    private String output(String name) {
        return Msg.color(plugin.getConfig().getString("placeholderapi.outputs." + name));
    }

    /**
     * {roman} uses amplifier + 1, so amplifier 1 shows II. {time} is whole seconds of the time
     * left: 299 900 ms becomes 299 before formatDuration.
     */
    private String format(String name, ActiveBoost ab) {
        return Msg.color(Msg.applyPlaceholders(plugin.getConfig().getString("placeholderapi.formats." + name), Map.of(
                "{boost}", ab.def.displayName,
                "{roman}", Msg.roman(ab.def.amplifier + 1),
                "{time}", BoostManager.formatDuration(ab.remainingMs() / 1000L))));
    }
}
