// Stand-in for the Bukkit configuration API: a section of nested values addressed by '.' paths, written on SnakeYAML.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays both Bukkit's ConfigurationSection interface and its MemorySection class in one class,
 * keeping values in insertion order under '.' paths and falling back to the root's defaults at the
 * same full path.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final Configuration root;
    private final String name;
    private final String fullPath;

    // Root constructor, for Configuration only.
    protected ConfigurationSection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Only a Configuration can be a root section");
        }
        this.parent = null;
        this.root = (Configuration) this;
        this.name = "";
        this.fullPath = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.root = parent.getRoot();
        this.name = name;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    /**
     * Bukkit adds the default keys ahead of the section's own, so when copyDefaults is on the key
     * order differs here, where own keys come first.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        if (root.copyDefaultsEnabled()) {
            ConfigurationSection defaults = defaultSection();
            if (defaults != null) {
                keys.addAll(defaults.getKeys(deep));
            }
        }
        return keys;
    }

    private static void collectKeys(ConfigurationSection section, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            out.add(key);
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                collectKeys(child, key + ".", true, out);
            }
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return root.copyDefaultsEnabled() ? contains(path) : getOwn(path) != null;
    }

    public Object get(String path) {
        Object value = getOwn(path);
        return value != null ? value : getDefault(path);
    }

    // An explicit default wins; the root's defaults are not consulted.
    public Object get(String path, Object def) {
        Object value = getOwn(path);
        return value != null ? value : def;
    }

    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (child instanceof ConfigurationSection childSection) {
                section = childSection;
            } else if (value == null) {
                return; // nothing to remove
            } else {
                section = section.createChild(parts[i]);
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            section = child instanceof ConfigurationSection childSection ? childSection : section.createChild(parts[i]);
        }
        return section.createChild(parts[parts.length - 1]);
    }

    private ConfigurationSection createChild(String key) {
        ConfigurationSection child = new ConfigurationSection(this, key);
        map.put(key, child);
        return child;
    }

    /**
     * When only the defaults hold a section at the path, Bukkit creates an empty own section there
     * and returns it; this stub returns the defaults' section itself, so writes to it change the
     * defaults.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = getOwn(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, defaultNumber(path).intValue());
    }

    public int getInt(String path, int def) {
        return getOwn(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, defaultNumber(path).longValue());
    }

    public long getLong(String path, long def) {
        return getOwn(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, defaultNumber(path).doubleValue());
    }

    public double getDouble(String path, double def) {
        return getOwn(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return getOwn(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(String path, List<?> def) {
        return getOwn(path) instanceof List<?> list ? list : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public boolean isLong(String path) {
        Object value = get(path);
        return value instanceof Integer || value instanceof Long;
    }

    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public String getName() {
        return name;
    }

    public String getCurrentPath() {
        return fullPath;
    }

    public ConfigurationSection getParent() {
        return parent;
    }

    public Configuration getRoot() {
        return root;
    }

    // The value really set in this configuration; a non-section in the middle of the path gives null.
    private Object getOwn(String path) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            if (!(section.map.get(path.substring(start, dot)) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    // The value at the same full path in the root's defaults.
    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        String full = fullPath.isEmpty() ? path : path.isEmpty() ? fullPath : fullPath + "." + path;
        return defaults.get(full);
    }

    private Number defaultNumber(String path) {
        return getDefault(path) instanceof Number n ? n : Integer.valueOf(0);
    }

    private ConfigurationSection defaultSection() {
        return getDefault("") instanceof ConfigurationSection section ? section : null;
    }
}
