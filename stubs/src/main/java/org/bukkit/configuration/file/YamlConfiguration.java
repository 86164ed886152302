// Stand-in for the Bukkit configuration API: a configuration read from and written to YAML, written on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Saves the section tree as block-style YAML with the header as '#' lines, and loads by clearing
 * the own values and rebuilding sections from the maps that SnakeYAML parses.
 */
public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        super(new YamlConfigurationOptions());
    }

    @Override
    public YamlConfigurationOptions options() {
        return (YamlConfigurationOptions) super.options();
    }

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(options().indent());
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        LoaderOptions loaderOptions = new LoaderOptions();
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);

        Map<String, Object> values = toMap(this, options().copyDefaults() ? getDefaults() : null);
        String body = values.isEmpty() ? "" : yaml.dump(values);
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n")) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            if (!body.isEmpty()) {
                out.append('\n');
            }
        }
        return out.append(body).toString();
    }

    // Sections become nested LinkedHashMaps; keys missing from the section are taken from defaults when given.
    private static Map<String, Object> toMap(ConfigurationSection section, ConfigurationSection defaults) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            if (value == null) {
                continue; // a key only present in the defaults, added below
            }
            if (value instanceof ConfigurationSection child) {
                ConfigurationSection childDefaults = defaults == null ? null : defaults.getConfigurationSection(key);
                out.put(key, toMap(child, childDefaults));
            } else {
                out.put(key, toPlain(value));
            }
        }
        if (defaults != null) {
            for (String key : defaults.getKeys(false)) {
                if (!out.containsKey(key)) {
                    Object value = defaults.get(key);
                    if (value != null) {
                        out.put(key, toPlain(value));
                    }
                }
            }
        }
        return out;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toMap(section, null);
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, toPlain(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(item -> out.add(toPlain(item)));
            return out;
        }
        return value;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        clearOwnValues();
        // Bukkit throws IllegalArgumentException for null contents; this stub treats null like
        // blank text and leaves no own values.
        if (contents == null || contents.isBlank()) {
            return;
        }
        LoaderOptions loaderOptions = new LoaderOptions();
        // Unlike Bukkit's own constructor, SafeConstructor leaves maps with a '==' key as plain
        // maps, so ConfigurationSerializable objects load as sections here.
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(new DumperOptions()), new DumperOptions(), loaderOptions);
        Object loaded;
        try {
            loaded = yaml.load(contents);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex);
        }
        if (loaded == null) {
            return; // only comments or an empty document
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        // Unlike Bukkit, leading comments are not read back into options().header(), so a
        // configuration that is loaded and saved again loses its header unless the header is set
        // anew.
        fillSection(this, map);
    }

    private void clearOwnValues() {
        for (String key : new ArrayList<>(getKeys(false))) {
            set(key, null);
        }
    }

    private static void fillSection(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                fillSection(section.createSection(key), child);
            } else if (value != null) {
                section.set(key, value);
            }
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (Exception ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
