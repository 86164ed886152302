// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): what a plugin.yml says, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    /**
     * The raw YAML map, read by each getter when called, while Bukkit reads and type-checks every
     * key in the constructor and fails there.
     */
    private final Map<?, ?> map;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml could not be read");
        }
        if (!(loaded instanceof Map<?, ?> values)) throw new InvalidDescriptionException("plugin.yml is not a map");
        this.map = values;
        // Only checks that these keys are present, while Bukkit also rejects names with characters
        // other than letters, digits, space, underscore, dot and hyphen, and turns spaces into
        // underscores.
        for (String key : List.of("name", "version", "main")) {
            if (map.get(key) == null) throw new InvalidDescriptionException(key + " is not defined");
        }
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        // No name check or space replacement here either.
        this.map = Map.of("name", pluginName, "version", pluginVersion, "main", mainClass);
    }

    private String text(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        Object value = map.get(key);
        if (value instanceof List<?> values) {
            for (Object item : values) out.add(String.valueOf(item));
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    public String getName() {
        return text("name");
    }

    public String getVersion() {
        return text("version");
    }

    public String getMain() {
        return text("main");
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    /** The authors: author first, then the authors list. */
    public List<String> getAuthors() {
        List<String> authors = list("author");
        authors.addAll(list("authors"));
        return authors;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> values) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                commands.put(String.valueOf(entry.getKey()),
                        entry.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>());
            }
        }
        return commands;
    }

    /** The permissions section: each node with its description, default and children (a map, or a list of nodes). */
    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        if (!(map.get("permissions") instanceof Map<?, ?> nodes)) return permissions;
        for (Map.Entry<?, ?> entry : nodes.entrySet()) {
            Map<?, ?> values = entry.getValue() instanceof Map<?, ?> m ? m : Map.of();
            PermissionDefault def = values.get("default") == null ? null : PermissionDefault.getByName(values.get("default").toString());
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (values.get("children") instanceof Map<?, ?> childMap) {
                childMap.forEach((k, v) -> children.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
            } else if (values.get("children") instanceof List<?> childList) {
                childList.forEach(k -> children.put(String.valueOf(k), true));
            }
            Object description = values.get("description");
            permissions.add(new Permission(String.valueOf(entry.getKey()), description == null ? null : description.toString(), def, children));
        }
        return permissions;
    }
}
