// Stand-in for the Bukkit configuration API: a configuration that is loaded from and saved to text, written on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Loads text through a subclass's loadFromString and saves its saveToString as UTF-8; unlike
 * Bukkit, which rejoins the lines it reads with '\n', load(Reader) keeps the text as read, '\r'
 * included.
 */
public abstract class FileConfiguration extends Configuration {
    private final FileConfigurationOptions options;

    protected FileConfiguration() {
        this(new FileConfigurationOptions());
    }

    protected FileConfiguration(FileConfigurationOptions options) {
        this.options = options;
    }

    public FileConfigurationOptions options() {
        return options;
    }

    @Override
    protected boolean copyDefaultsEnabled() {
        return options().copyDefaults();
    }

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    // Reads the whole reader (and closes it), then parses the text.
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buffer = new char[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        }
        loadFromString(text.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
