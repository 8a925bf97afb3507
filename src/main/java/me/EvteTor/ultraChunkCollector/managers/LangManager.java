/*
 * Loads the plugin's message texts from lang.yml and turns them into chat output. loadLang copies
 * the bundled file out if it is absent and sets the bundled copy as defaults. It then saves, so
 * keys missing from the user's file are added while the user's own values stay. It also caches the
 * prefix. Every lookup reads the shared langConfig, which stays null until loadLang runs; until
 * then lookups return a red "Lang Error" text or an empty list. A key missing from the file yields
 * a "Missing translation for:" text, which ItemManager detects. Send methods deserialize & colour
 * codes into Components; players receive the Component and other senders a §-coded string.
 */
package me.EvteTor.ultraChunkCollector.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LangManager {

    private final UltraChunkCollector plugin;
    /**
     * Only the path is set here; loadLang creates and reads the file.
     */
    private File langFile;
    /**
     * Null until loadLang assigns it, which is why each lookup checks it first.
     */
    private FileConfiguration langConfig;
    private String prefix; // Raw prefix for components
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public LangManager(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.langFile = new File(plugin.getDataFolder(), "lang.yml");
    }

    /**
     * The order matters. The resource is copied without overwriting, then loaded, then given
     * defaults, then saved with copyDefaults on. That last step adds missing keys to the user's
     * file and leaves existing values alone.
     */
    public void loadLang() {
        try {
            if (!langFile.exists()) {
                plugin.getLogger().info("lang.yml not found, creating default...");
                plugin.saveResource("lang.yml", false);
            }

            langConfig = YamlConfiguration.loadConfiguration(langFile);

            // Look for defaults in the jar
            try (InputStream defaultConfigStream = plugin.getResource("lang.yml")) {
                if (defaultConfigStream != null) {
                    YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8));
                    langConfig.setDefaults(defaultConfig);
                } else {
                    plugin.getLogger().severe("Could not load default lang.yml from JAR! Messages might be missing.");
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Error reading default lang.yml from JAR", e);
            }
            // Without this, save would write only keys already in the user's file and never add
            // new default keys.
            langConfig.options().copyDefaults(true);
            try {
                langConfig.save(langFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save lang.yml", e);
            }

            // The literal fallback applies only when neither the file nor the jar defaults define
            // "prefix".
            prefix = langConfig.getString("prefix", "&8[&6UCC&8]&r ");
            plugin.getLogger().info("Language file loaded successfully.");

        } catch (Exception e) { // Catch any other unexpected errors during loadLang
            plugin.getLogger().log(Level.SEVERE, "CRITICAL: Exception during LangManager.loadLang()! Language features may not work correctly.", e);
            if (this.langConfig == null) { // If config failed badly, initialize to prevent NPEs
                this.langConfig = new YamlConfiguration();
                plugin.getLogger().warning("Initialized langConfig to an empty configuration due to previous errors.");
            }
            // Set a basic prefix to avoid null pointers if langConfig is problematic
            this.prefix = ChatColor.translateAlternateColorCodes('&', "&8[&cERR&8]&r ");
        }
    }

    /**
     * A list comes back as it is and a single string is wrapped in a list. A missing key or a
     * value of another type gives an empty list and a warning.
     */
    public List<String> getStringList(String key) {
        if (langConfig == null) {
            plugin.getLogger().warning("Attempted to get string list '" + key + "' but langConfig is null.");
            return Collections.emptyList();
        }
        if (langConfig.isList(key)) {
            return langConfig.getStringList(key);
        } else if (langConfig.isString(key)) {
            // If it's a single string, wrap it in a list for consistency
            return Collections.singletonList(langConfig.getString(key));
        }
        plugin.getLogger().warning("Lang key '" + key + "' is not a list or string, or does not exist in lang.yml for getStringList.");
        return Collections.emptyList();
    }

    /**
     * Each map entry replaces %name% in the text. For example, {amount=5} turns "Got %amount%
     * items" into "Got 5 items". A null map leaves the text unchanged, and the placeholders also
     * apply to the missing-translation fallback.
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        if (langConfig == null) {
            plugin.getLogger().warning("Attempted to get message for key '" + key + "' but langConfig is null.");
            return ChatColor.RED + "Lang Error (key: " + key + ")";
        }
        String message = langConfig.getString(key, ChatColor.RED + "Missing translation for: " + key);

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace("%" + entry.getKey() + "%", entry.getValue());
            }
        }
        return message;
    }

    /**
     * Same lookup and fallbacks as getMessage, but with no placeholder replacement.
     */
    public String getRawMessage(String key) {
        if (langConfig == null) {
            plugin.getLogger().warning("Attempted to get raw message for key '" + key + "' but langConfig is null.");
            return ChatColor.RED + "Lang Error (key: " + key + ")";
        }
        return langConfig.getString(key, ChatColor.RED + "Missing translation for: " + key);
    }

    public Component getComponent(String key, Map<String, String> placeholders) {
        String rawMessage = getMessage(key, placeholders);
        // Use LegacyComponentSerializer for & codes.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(rawMessage);
    }

    /**
     * Falls back to the error prefix only when loadLang has never set one.
     */
    public Component getPrefixAdventure() {
        // Ensure prefix is not null, fallback if needed (though loadLang tries to ensure it)
        String currentPrefix = (prefix != null) ? prefix : ChatColor.translateAlternateColorCodes('&', "&8[&cERR&8]&r ");
        return LegacyComponentSerializer.legacyAmpersand().deserialize(currentPrefix);
    }

    // --- sendMessage: For messages WITH the standard prefix ---
    public void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        Component messageContent = getComponent(key, placeholders);
        Component fullMessage = getPrefixAdventure().append(messageContent);

        if (sender instanceof Player) {
            ((Player) sender).sendMessage(fullMessage);
        } else {
            sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(fullMessage));
        }
    }

    /**
     * Same delivery as sendMessage, but with no prefix.
     */
    public void sendRawMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        Component message = getComponent(key, placeholders); // Uses getComponent, which uses getMessage
        if (sender instanceof Player) {
            ((Player) sender).sendMessage(message);
        } else {
            sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
        }
    }

    /**
     * Reports a bad config value to the server log, not to any player. The lang key is chosen by a
     * case-insensitive substring of configKey, checked in the order material, sound, particle. For
     * example, "chunkHopperMaterial" selects invalidMaterial.
     */
    public void sendConfigErrorMessage(String configKey, String invalidValue, String defaultValueInfo) {
        if (this.langConfig == null) {
            // Fallback to plain logging if langConfig is not loaded
            String configErrorText = "CONFIG ERROR (Lang not fully loaded): Error for '" + configKey + "': " + invalidValue + ". Using default or " + defaultValueInfo + ".";
            plugin.getLogger().severe(ChatColor.translateAlternateColorCodes('&', prefix + configErrorText));
            return;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("key", configKey);
        placeholders.put("value", invalidValue);

        String msgKey;
        if (configKey.toLowerCase().contains("material")) { // e.g., chunkHopperMaterial
            msgKey = "invalidMaterial";
        } else if (configKey.toLowerCase().contains("sound")) {
            msgKey = "invalidSound";
        } else if (configKey.toLowerCase().contains("particle")) {
            msgKey = "invalidParticle";
        } else {
            msgKey = "configError";
        }

        String messageFormat = langConfig.getString(msgKey);
        // A null or empty result first falls back to the "configError" key and then to plain
        // English text that already includes the key and value.
        if (messageFormat == null || messageFormat.isEmpty()) {
            // Fallback if the specific key (e.g., msgKey) isn't in lang.yml or is empty
            messageFormat = langConfig.getString("configError", "Config Error for %key%: '%value%'.");
            if (messageFormat == null || messageFormat.isEmpty()) { // If even "configError" is missing
                messageFormat = "Config Error for " + configKey + ": '" + invalidValue + "'.";
            }
        }

        // Only %key% and %value% are replaced here.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            messageFormat = messageFormat.replace("%" + entry.getKey() + "%", entry.getValue());
        }

        // Append default/fallback info
        String fullMessage = messageFormat + " Using default or " + defaultValueInfo + ".";

        plugin.getLogger().severe(ChatColor.translateAlternateColorCodes('&', prefix + fullMessage));
    }


    /**
     * Helper to quickly create a placeholder map.
     * Example: LangManager.placeholders("key1", "value1", "key2", "value2")
     * @param kvPairs Key-value pairs.
     * @return A map of placeholders.
     */
    public static Map<String, String> placeholders(String... kvPairs) {
        // An odd count throws at once. A repeated key keeps its last value, so ("a","1","a","2")
        // yields {a=2}.
        if (kvPairs.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders must be key-value pairs.");
        }
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kvPairs.length; i += 2) {
            map.put(kvPairs[i], kvPairs[i+1]);
        }
        return map;
    }
}
