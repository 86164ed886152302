// Stand-in Minecraft server (the host): no registry serves a real one. It loads plug-in jars, or the plug-in on the
// test class path, by their plugin.yml beside a stand-in Vault and PlaceholderAPI, runs them on org.bukkit.Server's
// main thread, and takes the console lines that README.md lists, from standard input or from tests through run().
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.PotionEffect;

public final class StandInServer {
    /** The system property that sets the port of the latest-version responder on 127.0.0.1. */
    public static final String UPDATE_PORT_PROPERTY = "standin.update-port";

    private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\S+):\\s*/(.*)");
    private static final Pattern TAB = Pattern.compile("tab\\s+(\\S+)\\s+/(.*)");
    private static final Pattern PAPI = Pattern.compile("papi\\s+(\\S+)\\s(.*)");

    private final List<String> output = new CopyOnWriteArrayList<>();
    private final PrintStream echo;
    private final Server server;
    private StandInVault vault;
    private HttpServer responder;
    private volatile String latestVersion;

    private StandInServer(File folder, PrintStream echo) {
        this.echo = echo;
        this.server = new Server(new File(folder, "plugins"), this::record);
    }

    /** Console: java -jar standin-server.jar [--dir FOLDER] [PLUGIN.jar ...]; without jars, those in FOLDER/plugins. */
    public static void main(String[] args) throws Exception {
        File folder = new File("run");
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) folder = new File(args[++i]);
            else jars.add(new File(args[i]));
        }
        File[] found = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars.isEmpty() && found != null) {
            Arrays.sort(found);
            jars.addAll(List.of(found));
        }
        StandInServer host = start(folder, jars, null, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) host.run(line);
        host.stop();
        System.exit(0);
    }

    /** Tests: starts a server in the folder with the plug-in whose plugin.yml the class loader holds. */
    public static StandInServer start(File folder, ClassLoader pluginClassPath) throws Exception {
        return start(folder, List.of(), pluginClassPath, null);
    }

    /**
     * Writes the bStats opt-out, starts the main thread, then loads and enables the stand-in Vault (which registers its
     * economy), the stand-in PlaceholderAPI and the plug-ins, in that order.
     */
    public static StandInServer start(File folder, List<File> jars, ClassLoader pluginClassPath, PrintStream echo) throws Exception {
        // bStats writes enabled: true when it creates this file. Here the file is set to false
        // before any plug-in starts, keeping its other keys and overriding a value that is already
        // there.
        File bStats = new File(folder, "plugins/bStats/config.yml");
        YamlConfiguration metrics = YamlConfiguration.loadConfiguration(bStats);
        metrics.set("enabled", false);
        metrics.save(bStats);

        StandInServer host = new StandInServer(folder, echo);
        Bukkit.setServer(host.server);
        PlaceholderAPI.reload(true);
        host.server.start();
        host.onMain(() -> {
            host.loadPlugins(jars, pluginClassPath);
            return null;
        });
        host.server.getLogger().info("Done; type console lines (see README), 'stop' to shut down.");
        return host;
    }

    private void loadPlugins(List<File> jars, ClassLoader pluginClassPath) throws Exception {
        PluginManager plugins = server.getPluginManager();
        ClassLoader own = StandInServer.class.getClassLoader();
        // A real server loads Vault and PlaceholderAPI from jars in the plugins folder. Here both
        // are built in code from descriptions, with this class's loader and no file, and they are
        // added ahead of the jars.
        vault = (StandInVault) JavaPluginLoader.createPlugin(server,
                new PluginDescriptionFile("Vault", "1.7.3-standin", StandInVault.class.getName()), own, null);
        plugins.addPlugin(vault);
        plugins.addPlugin(JavaPluginLoader.createPlugin(server,
                new PluginDescriptionFile("PlaceholderAPI", "2.11.6-standin", StandInPlaceholderApi.class.getName()), own, null));
        if (pluginClassPath != null) plugins.loadPlugin(pluginClassPath);
        for (File jar : jars) {
            try {
                if (!jar.isFile()) throw new IllegalArgumentException("no such file");
                plugins.loadPlugin(jar);
            } catch (Exception ex) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", ex);
            }
        }
        if (plugins.getPlugins().length == 2) {
            server.getLogger().info("No plug-in jar given or found in " + server.getPluginsFolder()
                    + "; only the stand-in Vault and PlaceholderAPI run.");
        }
        for (Plugin plugin : plugins.getPlugins()) plugins.enablePlugin(plugin);
    }

    private void record(String line) {
        output.add(line);
        if (echo != null) echo.println(line);
    }

    /** Every line printed since the start. */
    public List<String> output() {
        return new ArrayList<>(output);
    }

    public Server server() {
        return server;
    }

    public Economy economy() {
        return vault.getEconomy();
    }

    /** Runs the task on the main thread and waits for its result. */
    public <T> T onMain(Callable<T> task) throws Exception {
        return server.call(task);
    }

    /** Waits until the main thread has run that many more ticks. */
    public void waitTicks(long ticks) throws InterruptedException {
        long target = server.getCurrentTick() + ticks;
        while (server.getCurrentTick() < target) Thread.sleep(5);
    }

    /** Runs one console line and returns what was printed meanwhile; wait sleeps here while the server runs on. */
    public String run(String line) {
        int from = output.size();
        String text = line.replace("\r", "").stripLeading();
        String[] words = text.strip().split("\\s+");
        try {
            if (words[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } else {
                onMain(() -> {
                    execute(text, words);
                    return null;
                });
            }
        } catch (Exception ex) {
            record("Could not run '" + text.strip() + "': " + ex);
        }
        List<String> all = output();
        return String.join("\n", all.subList(Math.min(from, all.size()), all.size()));
    }

    private void execute(String text, String[] w) throws Exception {
        Matcher matcher;
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        if (text.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), text.substring(1));
        } else if ((matcher = PLAYER_COMMAND.matcher(text)).matches()) {
            online(matcher.group(1)).performCommand(matcher.group(2));
        } else if ((matcher = TAB.matcher(text)).matches()) {
            List<String> completions = server.getCommandMap().tabComplete(online(matcher.group(1)), matcher.group(2));
            record("[" + matcher.group(1) + " tab] " + (completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions)));
        } else if ((matcher = PAPI.matcher(text)).matches()) {
            Player player = server.getPlayerExact(matcher.group(1));
            OfflinePlayer target = player != null ? player : server.getOfflinePlayer(matcher.group(1));
            record("[papi] " + ChatColor.stripColor(PlaceholderAPI.setPlaceholders(target, matcher.group(2))));
        } else {
            executeWord(w);
        }
    }

    private void executeWord(String[] w) throws Exception {
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "quit" -> {
                Player player = online(w[1]);
                player.closeInventory();
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                server.getLogger().info(player.getName() + " left the game");
            }
            case "inv" -> printInventory(online(w[1]));
            case "click" -> online(w[1]).click(Integer.parseInt(w[2]), w.length > 3 && w[3].equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT);
            case "close" -> online(w[1]).closeInventory();
            case "effects" -> {
                Player player = online(w[1]);
                for (PotionEffect effect : player.getActivePotionEffects()) {
                    record("[" + player.getName() + " effects] " + effect.getType().getName() + " " + effect.getAmplifier()
                            + " " + (effect.getDuration() + 19) / 20);
                }
                if (player.getActivePotionEffects().isEmpty()) record("[" + player.getName() + " effects] none");
            }
            case "money" -> {
                OfflinePlayer player = server.getOfflinePlayer(w[1]);
                Economy economy = economy();
                if (w.length > 2) {
                    // Vault's Economy has no call that sets a balance, so the whole balance is
                    // withdrawn and the new amount deposited. For example, money Steve 250 on a
                    // balance of 40 withdraws 40 and then deposits 250.
                    economy.withdrawPlayer(player, economy.getBalance(player));
                    economy.depositPlayer(player, Double.parseDouble(w[2]));
                }
                record("[money] " + player.getName() + " " + economy.format(economy.getBalance(player)));
            }
            case "op" -> {
                server.getKnownPlayer(w[1], true).setOp(true);
                server.getLogger().info("Made " + w[1] + " a server operator");
            }
            case "perm" -> {
                server.getKnownPlayer(w[1], true).setPermission(w[2], Boolean.parseBoolean(w[3]));
                server.getLogger().info("Set " + w[2] + " to " + Boolean.parseBoolean(w[3]) + " for " + w[1]);
            }
            case "gamemode" -> online(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "world" -> online(w[1]).changeWorld(server.getWorld(w[2]));
            case "die" -> {
                online(w[1]).die();
                server.getLogger().info(w[1] + " died");
            }
            case "respawn" -> online(w[1]).respawn();
            case "drink" -> online(w[1]).consume(new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT))));
            case "economy" -> {
                vault.setEconomyRegistered(w[1].equalsIgnoreCase("on"));
                server.getLogger().info("Economy provider " + (w[1].equalsIgnoreCase("on") ? "registered" : "unregistered"));
            }
            case "latest-version" -> latestVersion(w[1]);
            default -> record("Unknown console line '" + w[0] + "'; README.md lists them.");
        }
    }

    private void join(String name) {
        Player player = server.getKnownPlayer(name, true);
        if (player.isOnline()) throw new IllegalStateException(name + " is already online");
        player.setOnline(true);
        // A real server fires its login events before PlayerJoinEvent; here only PlayerJoinEvent
        // is called, after the player is marked online.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        server.getLogger().info(player.getName() + " joined the game");
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        return player;
    }

    private void printInventory(Player player) {
        String tag = "[" + player.getName() + " inv] ";
        InventoryView view = player.getOpenInventory();
        record(tag + ChatColor.stripColor(view.getTitle()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            record(tag + slot + " " + item.getType() + (meta.hasDisplayName() ? " " + ChatColor.stripColor(meta.getDisplayName()) : ""));
            if (meta.hasLore()) {
                for (String lore : meta.getLore()) record(tag + "   | " + ChatColor.stripColor(lore));
            }
            if (meta instanceof SkullMeta skull) {
                if (skull.getOwningPlayer() != null) record(tag + "   owner " + skull.getOwningPlayer().getName());
                if (skull.getOwnerProfile() != null && skull.getOwnerProfile().getTextures().getSkin() != null) {
                    record(tag + "   skin " + skull.getOwnerProfile().getTextures().getSkin());
                }
            }
        }
    }

    /** Answers every HTTP request on 127.0.0.1 with the version, as plain text; the responder starts at its first use. */
    private void latestVersion(String version) throws Exception {
        latestVersion = version;
        if (responder == null) {
            int port = Integer.getInteger(UPDATE_PORT_PROPERTY, 25599);
            responder = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            responder.createContext("/", exchange -> {
                byte[] body = latestVersion.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            responder.start();
        }
        server.getLogger().info("Update responder on http://127.0.0.1:" + responder.getAddress().getPort() + "/ answers " + version);
    }

    /** Disables the plug-ins as a shutdown does and stops the server's threads. */
    public void stop() throws Exception {
        server.shutdown();
        if (responder != null) responder.stop(0);
        server.getLogger().info("Stopped.");
    }
}
