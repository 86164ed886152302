// Stand-in for the Bukkit API (org.bukkit.Server): a plain class that is the stand-in host itself. It keeps the players,
// worlds, plug-ins, scheduler, services and command map, runs 20 ticks a second on its own main thread, and prints all
// output as plain text lines.
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final long TICK_NANOS = 50_000_000L;

    private final File pluginsFolder;
    private final Consumer<String> output;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> actions = new LinkedBlockingQueue<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            if (message != null) for (String line : ChatColor.stripColor(message).split("\n", -1)) print(line);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long currentTick;

    /** output receives every line the server prints. */
    public Server(File pluginsFolder, Consumer<String> output) {
        this.pluginsFolder = pluginsFolder;
        this.output = output;
        this.logger = createLogger("Server");
    }

    /** Stand-in server: prints one plain line. */
    public void print(String line) {
        output.accept(line);
    }

    /** Stand-in server: a logger whose lines print as "[LEVEL] [tag] message", with any stack trace after them. */
    public Logger createLogger(String tag) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] [" + tag + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) print(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public String getBukkitVersion() {
        // Always this fixed string, unlike Bukkit, which reports the version of the running
        // server.
        return "1.21.1-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // Players and worlds

    /** Stand-in server: the player of that name, made (offline, in world "world") when create is set and none is known. */
    public Player getKnownPlayer(String name, boolean create) {
        String key = name.toLowerCase(Locale.ROOT);
        return create ? players.computeIfAbsent(key, k -> new Player(this, name, getWorld("world"))) : players.get(key);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.isOnline()) online.add(player);
        }
        return online;
    }

    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** The online player of exactly that name, else the one whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return player;
        }
        return null;
    }

    /** An online player as they are, anyone else as an offline player known by name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = getKnownPlayer(name, false);
        Player player = known != null ? known : new Player(this, name, getWorld("world"));
        return player.isOnline() ? player : offline(player.getUniqueId(), player.getName());
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) return player.isOnline() ? player : offline(id, player.getName());
        }
        return offline(id, null);
    }

    private static OfflinePlayer offline(UUID id, String name) {
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public Player getPlayer() {
                return null;
            }
        };
    }

    /** A world by name; the stand-in has every world, made when first asked for. */
    public World getWorld(String name) {
        // Never null here, unlike Bukkit, which gives null for a world that does not exist.
        return worlds.computeIfAbsent(name, World::new);
    }

    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new PlayerProfile(uniqueId, name);
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54");
        }
        return new Inventory(owner, size, title);
    }

    // Commands

    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    // The main thread

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Stand-in server: the number of ticks run so far. */
    public long getCurrentTick() {
        return currentTick;
    }

    /** Stand-in server: starts the main thread. Between ticks it runs what call() hands it, as soon as it comes. */
    public void start() {
        running = true;
        mainThread = new Thread(() -> {
            long next = System.nanoTime() + TICK_NANOS;
            while (running) {
                long wait = next - System.nanoTime();
                if (wait <= 0) {
                    tick();
                    next = Math.max(next + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
                    continue;
                }
                try {
                    Runnable action = actions.poll(wait, TimeUnit.NANOSECONDS);
                    if (action != null) action.run();
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "Server thread");
        mainThread.start();
    }

    private void tick() {
        currentTick++;
        scheduler.mainThreadHeartbeat(currentTick);
        for (Player player : getOnlinePlayers()) {
            try {
                player.tickPotionEffects();
            } catch (RuntimeException ex) {
                logger.log(java.util.logging.Level.SEVERE, "Error ticking " + player.getName(), ex);
            }
        }
    }

    /** Stand-in server: runs the task on the main thread and waits for it; its exception is thrown here. */
    public <T> T call(Callable<T> task) throws Exception {
        if (isPrimaryThread() || !running) return task.call();
        FutureTask<T> future = new FutureTask<>(task);
        actions.add(future);
        try {
            return future.get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof Exception cause ? cause : ex;
        }
    }

    /** Stand-in server: disables every plug-in on the main thread, as a shutdown does, then stops the thread. */
    public void shutdown() throws Exception {
        call(() -> {
            pluginManager.disablePlugins();
            return null;
        });
        running = false;
        if (mainThread != null) mainThread.join(5000);
        scheduler.shutdown();
    }
}
