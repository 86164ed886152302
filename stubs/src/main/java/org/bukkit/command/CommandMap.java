// Stand-in for the Bukkit API's command map (org.bukkit.command.CommandMap and the server's SimpleCommandMap in one class): the server's label table.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /**
     * Always registers "prefix:label"; the plain label, and each alias, only where it is free.
     * Returns whether the plain label was registered.
     */
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = registerLabel(label, fallbackPrefix, command);
        Iterator<String> aliases = command.getAliases().iterator();
        while (aliases.hasNext()) {
            if (!registerLabel(aliases.next().toLowerCase(Locale.ROOT).trim(), fallbackPrefix, command)) aliases.remove();
        }
        if (!registered) command.setLabel(fallbackPrefix + ":" + label);
        command.register(this);
        return registered;
    }

    private boolean registerLabel(String label, String fallbackPrefix, Command command) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        // Bukkit lets a main label displace a label held only as an alias; here any taken label
        // refuses.
        if (knownCommands.containsKey(label)) return false;
        knownCommands.put(label, command);
        return true;
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without its slash); an unknown label tells the sender so. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] split = commandLine.split(" ", -1);
        String label = split[0].toLowerCase(Locale.ROOT);
        Command target = knownCommands.get(label);
        if (target == null || label.isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            target.execute(sender, split[0], Arrays.copyOfRange(split, 1, split.length));
        } catch (Throwable ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + target, ex);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions for a command line that has at least one space after its label; null otherwise. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) return null;
        Command target = getCommand(commandLine.substring(0, space));
        if (target == null || !target.testPermissionSilent(sender)) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        List<String> completions = target.tabComplete(sender, commandLine.substring(0, space), args);
        return completions == null ? null : new ArrayList<>(completions);
    }
}
