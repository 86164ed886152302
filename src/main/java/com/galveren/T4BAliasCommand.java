package com.galveren;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;

// Skeleton: being written.
class T4BAliasCommand extends Command implements PluginIdentifiableCommand {
    private final App plugin;

    T4BAliasCommand(App plugin, CommandManager commands, String alias) {
        super(alias);
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return true;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
