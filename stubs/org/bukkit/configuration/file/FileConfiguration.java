// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfiguration): a configuration read from and written
// to a file; with copyDefaults on, saving first copies in every default value the file lacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {

    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private Configuration defaults;

    public FileConfigurationOptions options() {
        return options;
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    public void save(File file) throws IOException {
        // Bukkit leaves the section untouched on save and merges defaults in when keys and values
        // are read; this stub instead writes each missing non-section default into the section,
        // where it stays.
        if (options.copyDefaults() && defaults != null) {
            for (Map.Entry<String, Object> entry : defaults.getValues(true).entrySet()) {
                if (!(entry.getValue() instanceof ConfigurationSection) && get(entry.getKey(), null) == null) {
                    set(entry.getKey(), entry.getValue());
                }
            }
        }
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException {
        StringWriter contents = new StringWriter();
        reader.transferTo(contents);
        loadFromString(contents.toString());
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents);
}
