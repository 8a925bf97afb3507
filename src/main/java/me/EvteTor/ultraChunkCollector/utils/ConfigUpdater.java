/*
 * Upgrades the plugin's config.yml on disk when its config-version is below a fixed target, and
 * does nothing if the file does not exist. updateConfigs loads the user file, copies it to
 * config-backup.yml, reads the bundled config.yml template line by line, flattens the user's
 * settings to dotted keys, renames a legacy key and stamps the new version. It then walks the
 * template so that each key the user had set is rewritten with their value, while template
 * comments, order and new keys stay as they are. The rebuilt lines overwrite config.yml as UTF-8.
 */
package me.EvteTor.ultraChunkCollector.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigUpdater {

    private final UltraChunkCollector plugin;
    /**
     * Compared with config-version; a file without that key reads as 0 and is therefore always
     * updated.
     */
    private final int LATEST_VERSION = 4;

    public ConfigUpdater(UltraChunkCollector plugin) {
        this.plugin = plugin;
    }

    public void updateConfigs() {
        File userConfigFile = new File(plugin.getDataFolder(), "config.yml");

        if (!userConfigFile.exists()) return;

        YamlConfiguration userConfig = YamlConfiguration.loadConfiguration(userConfigFile);
        int currentVersion = userConfig.getInt("config-version", 0);

        plugin.getLogger().info("[ConfigUpdater] Checking config.yml... Current Version: " + currentVersion + " | Latest Version: " + LATEST_VERSION);

        if (currentVersion < LATEST_VERSION) {
            plugin.getLogger().info("[ConfigUpdater] Update required. Starting update process...");

            // The backup is taken before anything is rewritten; if it fails, only a warning is
            // logged and the update still goes on.
            backupFile(userConfigFile);

            // 1. Load the OFFICIAL template (From inside the JAR).
            List<String> templateLines = getLinesFromResource("config.yml");
            if (templateLines.isEmpty()) {
                plugin.getLogger().severe("[ConfigUpdater] CRITICAL: Could not load default config.yml from JAR. Aborting update.");
                return;
            }

            // 2. Load YOUR old settings.
            Map<String, Object> oldValues = userConfig.getValues(true);
            
            // 3. Migrate specific legacy keys (if any exist).
            migrateOldKeys(oldValues);
            
            // 4. Force the version to the latest.
            oldValues.put("config-version", LATEST_VERSION);

            // 5. Rebuild the config file preserving comments and structure.
            List<String> finalLines = rebuildConfig(templateLines, oldValues);

            // 6. Save the new config.yml.
            try {
                // Each line ends with the platform line separator; list lines from formatLine
                // already hold separators inside one entry.
                try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(userConfigFile), StandardCharsets.UTF_8))) {
                    for (String line : finalLines) {
                        writer.write(line + System.lineSeparator());
                    }
                }
                plugin.getLogger().info("[ConfigUpdater] Successfully updated config.yml to version " + LATEST_VERSION + ".");
            } catch (IOException e) {
                plugin.getLogger().severe("[ConfigUpdater] Could not save updated config.yml: " + e.getMessage());
            }

        } else {
            plugin.getLogger().info("[ConfigUpdater] Config is up to date.");
        }
    }

    /**
     * fixedAmount is always overwritten, but mode and permissionDefault are set only if absent, so
     * maxHoppersPerPlayer: 5 becomes fixedAmount 5, mode FIXED, permissionDefault 1 unless the
     * user already had those. This relies on the dotted keys produced by getValues(true).
     */
    private void migrateOldKeys(Map<String, Object> oldValues) {
        // Legacy Migration: maxHoppersPerPlayer -> playerHopperLimit
        if (oldValues.containsKey("maxHoppersPerPlayer")) {
            Object val = oldValues.get("maxHoppersPerPlayer");
            // Set as Fixed Amount to preserve old behavior
            oldValues.put("playerHopperLimit.fixedAmount", val);
            oldValues.putIfAbsent("playerHopperLimit.mode", "FIXED");
            oldValues.putIfAbsent("playerHopperLimit.permissionDefault", 1);
            
            oldValues.remove("maxHoppersPerPlayer");
            plugin.getLogger().info("[ConfigUpdater] Migrated legacy setting 'maxHoppersPerPlayer'.");
        }
    }

    /**
     * Assumes two-space indentation and keeps a stack of parent keys. For example, "limits:" at
     * indent 0 pushes "limits"; then "  max: 3" at indent 2 gives nesting level 1, the stack is
     * trimmed to one entry, and the full key is "limits.max". If the user map holds limits.max =
     * 7, the line is written as "  max: 7". User keys absent from the template are dropped,
     * because only template keys are visited.
     */
    private List<String> rebuildConfig(List<String> templateLines, Map<String, Object> oldValues) {
        List<String> result = new ArrayList<>();
        Deque<String> currentPath = new ArrayDeque<>();
        boolean myValueWritten = false;
        
        for (String line : templateLines) {
            String trim = line.trim();
            
            // Keep empty lines, comments, or lists inside templates (unless YOUR value replaced the list)
            if (trim.isEmpty() || trim.startsWith("#") || trim.startsWith("-")) {
                // The flag carries over from the last key line, so template list items under a key
                // whose user value was just written are skipped, since formatLine already wrote
                // that value.
                if (!(myValueWritten && trim.startsWith("-"))) result.add(line);
                continue;
            }

            // Lines with no colon are copied unchanged and leave the path and the flag untouched.
            if (!line.contains(":")) {
                result.add(line);
                continue;
            }

            // Extract key and indentation
            int indent = getIndentation(line);
            // The key is the text from the indentation up to the first colon, so a key that itself
            // contains a colon is cut there.
            String key = line.substring(indent, line.indexOf(":"));
            
            // Update path
            int nestingLevel = indent / 2;
            while (currentPath.size() > nestingLevel) currentPath.removeLast();
            String fullKey = currentPath.isEmpty() ? key : String.join(".", currentPath) + "." + key;

            // Check if we have a custom value for this key
            Object myValue = oldValues.get(fullKey);
            // Section values do not count, so a section header keeps its template text and its
            // children are matched one by one.
            myValueWritten = myValue != null && !(myValue instanceof ConfigurationSection);

            if (myValueWritten) {
                // Write YOUR value
                result.add(formatLine(key, myValue, indent));
            } else {
                // Write the TEMPLATE value (New key or section)
                result.add(line);
            }
            
            // Only lines ending in a colon become parents; a "key: value" line never pushes onto
            // the path.
            if (trim.endsWith(":")) {
                currentPath.addLast(key);
            }
        }
        return result;
    }

    /**
     * Strings are single-quoted with inner quotes doubled (it's becomes 'it''s'). Lists become
     * quoted items indented two more spaces, or [] when empty. Any other value uses its toString
     * form.
     */
    private String formatLine(String key, Object value, int indent) {
        String spaces = " ".repeat(indent);
        if (value instanceof String s) return spaces + key + ": '" + s.replace("'", "''") + "'";
        if (value instanceof List<?> list) {
            if(list.isEmpty()) return spaces + key + ": []";
            StringBuilder sb = new StringBuilder(spaces + key + ":");
            for(Object o : list) sb.append(System.lineSeparator()).append(" ".repeat(indent+2)).append("- '").append(o.toString().replace("'", "''")).append("'");
            return sb.toString();
        }
        return spaces + key + ": " + value;
    }

    private void backupFile(File file) {
        // The backup is replaced on every run; if createNewFile returns false, nothing is copied
        // and nothing is logged.
        File backup = new File(file.getParent(), "config-backup.yml");
        try {
            if (backup.exists()) backup.delete();
            if (backup.createNewFile()) {
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(backup)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
                plugin.getLogger().info("[ConfigUpdater] Backup created at config-backup.yml");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[ConfigUpdater] Failed to create backup: " + e.getMessage());
        }
    }

    /**
     * Returns an empty list when the resource is missing or reading fails, which the caller treats
     * as a reason to abort.
     */
    private List<String> getLinesFromResource(String filename) {
        try (InputStream is = plugin.getResource(filename)) {
            if (is == null) return Collections.emptyList();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.toList());
            }
        } catch (IOException e) {
            plugin.getLogger().severe("[ConfigUpdater] Error reading " + filename + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    private int getIndentation(String line) {
        int spaces = 0;
        // Counts only leading spaces; a tab ends the count.
        for (char c : line.toCharArray()) if (c == ' ') spaces++; else break;
        return spaces;
    }
}
