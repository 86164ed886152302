// Stand-in for the Bukkit API (org.bukkit.command.PluginCommandYamlParser): turns the commands of a plugin.yml into PluginCommands.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, which logs and skips command names and aliases that contain a colon, this stub
 * keeps them.
 */
public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> values = entry.getValue() == null ? Map.of() : entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Object aliases = values.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                for (Object alias : list) aliasList.add(String.valueOf(alias));
            } else if (aliases != null) {
                aliasList.add(aliases.toString());
            }
            command.setAliases(aliasList);
            if (values.get("description") != null) command.setDescription(values.get("description").toString());
            if (values.get("usage") != null) command.setUsage(values.get("usage").toString());
            if (values.get("permission") != null) command.setPermission(values.get("permission").toString());
            if (values.get("permission-message") != null) command.setPermissionMessage(values.get("permission-message").toString());
            commands.add(command);
        }
        return commands;
    }
}
