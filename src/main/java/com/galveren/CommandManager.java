/*
 * Routes /t4b commands. With no arguments it opens the shop menu, "active" lists a player's
 * boosts, and give, remove, clear and reload run only for holders of the admin node. Checks run in
 * a fixed order: known subcommand, admin permission, argument count, then an online target. Each
 * failure sends one configured message, and onCommand returns true on every path, so Bukkit never
 * prints its own usage text. Message texts come from config paths through Msg. Tab completion
 * offers the same subcommands, online player names and sorted catalog ids, filtered by the last
 * argument typed.
 */
package com.galveren;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /t4b: opens the shop; active lists boosts; give, remove, clear and reload are for admins. */
class CommandManager implements CommandExecutor, TabCompleter {
    private static final String USE = "temp4boost.use";
    private static final String ADMIN = "temp4boost.admin";
    /**
     * "active" is not in this list; it is handled before the list is consulted and checks
     * permissions on its own.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("give", "remove", "clear", "reload");

    private final App plugin;

    CommandManager(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            openShop(sender);
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale, so "GIVE" and "give"
        // match the same way everywhere.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("active")) {
            active(sender, args);
            return true;
        }
        // An unknown subcommand is reported before the admin check, so a non-admin is told it is
        // invalid rather than denied.
        if (!ADMIN_SUBCOMMANDS.contains(sub)) {
            send(sender, "messages.errors.subcommand-invalid", Map.of());
            return true;
        }
        if (!sender.hasPermission(ADMIN)) {
            send(sender, "messages.errors.no-permission", Map.of());
            return true;
        }
        if (sub.equals("reload")) {
            send(sender, plugin.reloadAll() ? "messages.admin.reload-success" : "messages.admin.reload-failed", Map.of());
            return true;
        }
        // clear takes only a player (2 arguments with the subcommand); give and remove also take a
        // boost id, e.g. "give <player> <id>" has length 3.
        int expected = sub.equals("clear") ? 2 : 3;
        if (args.length != expected) {
            // The usage key is built from the subcommand, e.g. messages.errors.usage.give.
            send(sender, "messages.errors.usage." + sub, Map.of());
            return true;
        }
        // Bukkit.getPlayer finds only online players, so an offline name ends in player-not-found.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            send(sender, "messages.admin.player-not-found", Map.of("{player}", args[1]));
            return true;
        }
        switch (sub) {
            case "give" -> give(sender, target, args[2]);
            case "remove" -> remove(sender, target, args[2]);
            // Only clear reaches the default branch, because reload returned earlier;
            // clearAllBoosts' boolean picks the success or failure message.
            default -> send(sender, plugin.getBoostManager().clearAllBoosts(target.getUniqueId(), true)
                    ? "messages.admin.cleared" : "messages.errors.transaction-failed", Map.of("{player}", target.getName()));
        }
        return true;
    }

    private void openShop(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, "messages.errors.players-only", Map.of());
        } else if (!player.hasPermission(USE)) {
            send(sender, "messages.errors.no-permission", Map.of());
        } else if (plugin.isShopLocked()) {
            send(sender, "messages.errors.shop-unavailable", Map.of());
        } else {
            plugin.getGuiManager().openMain(player);
        }
    }

    private void active(CommandSender sender, String[] args) {
        // More than one name is a usage error, and the console must name a player because it has
        // no boosts of its own.
        if (args.length > 2 || (args.length == 1 && !(sender instanceof Player))) {
            send(sender, "messages.errors.usage.active", Map.of());
            return;
        }
        // When no name was given, sender is a Player, since the one-argument console case returned
        // above.
        Player target = args.length == 1 ? (Player) sender : Bukkit.getPlayer(args[1]);
        // Listing someone else's boosts is an admin action, checked before an unknown name is reported.
        boolean self = args.length == 1 || sender.getName().equalsIgnoreCase(args[1]);
        // The name comparison ignores case, so naming yourself needs only the use node, not the
        // admin node.
        if (!sender.hasPermission(self ? USE : ADMIN)) {
            send(sender, "messages.errors.no-permission", Map.of());
            return;
        }
        if (target == null) {
            send(sender, "messages.admin.player-not-found", Map.of("{player}", args[1]));
            return;
        }
        BoostManager boosts = plugin.getBoostManager();
        List<ActiveBoost> list = boosts.getActiveBoostsSoonestFirst(target.getUniqueId());

        // One placeholder map serves the header, the empty line and the footer.
        Map<String, String> summary = Map.of("{player}", target.getName(), "{count}", String.valueOf(list.size()));
        sendLines(sender, "messages.active.header", summary);
        if (list.isEmpty()) sendLines(sender, "messages.active.empty", summary);
        for (ActiveBoost ab : list) {
            // The category may no longer be in the catalog; the entry then shows the raw category
            // id.
            CategoryDef category = boosts.getCategory(ab.def.category);
            // Time is truncated to whole seconds (1999 ms shows as 1 s), and amplifier 0 is shown
            // as level 1, so amplifier 1 prints level 2.
            sender.sendMessage(Msg.text(plugin, "messages.active.entry", Map.of(
                    "{boost}", ab.def.displayName,
                    "{time}", BoostManager.formatDuration(ab.remainingMs() / 1000L),
                    "{roman}", Msg.roman(ab.def.amplifier + 1),
                    "{level}", String.valueOf(ab.def.amplifier + 1),
                    "{category}", category == null ? ab.def.category : category.displayName)));
        }
        sendLines(sender, "messages.active.footer", summary);
    }

    private void give(CommandSender sender, Player target, String boost) {
        BoostManager boosts = plugin.getBoostManager();
        // adminGiveBoost returns null on success and the error text otherwise.
        String error = boosts.adminGiveBoost(target, boost);
        if (error != null) {
            // BoostManager leaves {boost} open when the id does not resolve.
            Msg.send(plugin, sender, Msg.applyPlaceholders(error, Map.of("{player}", target.getName(), "{boost}", boost)));
            return;
        }
        // The typed id is resolved again for the display name; if it does not map to a def, the
        // typed text is shown instead.
        BoostDef def = boosts.getDefs().get(boosts.resolveBoostId(boost));
        Map<String, String> placeholders = Map.of("{player}", target.getName(), "{boost}", def == null ? boost : def.displayName);
        send(sender, "messages.admin.give-success", placeholders);
        send(target, "messages.admin.given", placeholders);
    }

    private void remove(CommandSender sender, Player target, String boost) {
        BoostManager boosts = plugin.getBoostManager();
        // The id is resolved and checked against the catalog before any boost is touched;
        // removeBoost returning false means the player did not have it active.
        String id = boosts.resolveBoostId(boost);
        BoostDef def = id == null ? null : boosts.getDefs().get(id);
        if (def == null) {
            send(sender, "messages.admin.invalid-boost", Map.of("{boost}", boost));
            return;
        }
        boolean removed = boosts.removeBoost(target.getUniqueId(), id, true);
        send(sender, removed ? "messages.admin.removed" : "messages.admin.not-active",
                Map.of("{player}", target.getName(), "{boost}", def.displayName));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean admin = sender.hasPermission(ADMIN);
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            if (sender.hasPermission(USE)) options.add("active");
            if (admin) options.addAll(ADMIN_SUBCOMMANDS);
        } else if (admin && args.length <= 3) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (args.length == 2 && (sub.equals("active") || sub.equals("give") || sub.equals("remove") || sub.equals("clear"))) {
                for (Player player : Bukkit.getOnlinePlayers()) options.add(player.getName());
            } else if (args.length == 3 && (sub.equals("give") || sub.equals("remove"))) {
                options.addAll(plugin.getBoostManager().getDefs().keySet().stream().sorted().toList());
            }
        }
        // Suggestions are kept when they start with the last argument, compared in lowercase.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    private void send(CommandSender to, String path, Map<String, String> placeholders) {
        Msg.send(plugin, to, path, placeholders);
    }

    /**
     * A path that holds several lines is sent line by line; send handles single-message paths.
     */
    private void sendLines(CommandSender to, String path, Map<String, String> placeholders) {
        for (String line : Msg.lines(plugin, path, placeholders)) to.sendMessage(line);
    }
}
