package com.galveren;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;

/** A configured extra alias of /t4b (command-aliases); it answers exactly as /t4b does. */
class T4BAliasCommand extends Command implements PluginIdentifiableCommand {
    private final App plugin;
    private final CommandManager commands;

    T4BAliasCommand(App plugin, CommandManager commands, String alias) {
        // The alias becomes this command's own name.
        super(alias);
        this.plugin = plugin;
        this.commands = commands;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The alias command and the typed label are passed on, so CommandManager answers exactly
        // as it does for /t4b.
        return commands.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Tab completion goes through the same handler, so the alias offers the same suggestions.
        return commands.onTabComplete(sender, this, alias, args);
    }

    /** App's alias bookkeeping treats only commands owned by this plug-in as its own. */
    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
