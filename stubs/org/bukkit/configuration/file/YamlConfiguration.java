// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration), on the real SnakeYAML.
// Unlike Paper it keeps no comments when it saves a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file reads as an empty configuration
        } catch (IOException | YAMLException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | YAMLException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /**
     * An empty configuration is dumped here as "{}", while Bukkit writes an empty string.
     */
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toMap());
    }

    /**
     * Content whose top level is not a map loads silently as empty here, while Bukkit throws
     * InvalidConfigurationException.
     */
    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object values = new Yaml().load(contents);
        if (values instanceof Map<?, ?> root) {
            root.forEach((key, value) -> set(String.valueOf(key), value));
        }
    }
}
