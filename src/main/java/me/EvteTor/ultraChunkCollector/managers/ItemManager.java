/*
 * Builds the placeable collector item and later recognises it again. getChunkCollectorItem takes
 * the material from ConfigManager and the name and lore from LangManager, with hard-coded text
 * when a translation is absent. It then stamps the item with a persistent byte tag.
 * isChunkCollectorItem checks only for that tag, so identification never depends on the display
 * name or lore. The tag key is static and shared, and it is created by the first constructor call.
 */
package me.EvteTor.ultraChunkCollector.managers;

import java.util.ArrayList;
import java.util.List;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemManager {

    private final UltraChunkCollector plugin;
    private final LangManager langManager;
    /**
     * Stays null until the first ItemManager is built, and keeps that first value for all later
     * instances.
     */
    public static NamespacedKey CHUNK_COLLECTOR_TAG_KEY;

    public ItemManager(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.langManager = plugin.getLangManager();
        if (CHUNK_COLLECTOR_TAG_KEY == null) {
            CHUNK_COLLECTOR_TAG_KEY = new NamespacedKey(plugin, "is_ultra_chunk_collector");
        }
    }

    /**
     * Returns null when the configured material is null or AIR, so callers must handle a missing
     * item. The amount goes straight into the ItemStack.
     */
    public ItemStack getChunkCollectorItem(int amount) {
        Material collectorMaterial = ConfigManager.getChunkHopperMaterial();
        if (collectorMaterial == null || collectorMaterial == Material.AIR) {
            plugin.getLogger().severe("ChunkHopperMaterial in config.yml is invalid or AIR. Cannot create Chunk Collector item.");
            return null;
        }
        ItemStack collectorItem = new ItemStack(collectorMaterial, amount);
        ItemMeta meta = collectorItem.getItemMeta();

        if (meta != null) {
            // Display Name
            String rawName = langManager.getRawMessage("chunkCollectorItemName");
            // getRawMessage returns an error text rather than null for an absent key, so the
            // fallback is chosen by spotting those error markers.
            if (rawName == null || rawName.isEmpty() || rawName.contains("Missing translation") || rawName.contains("Lang Error")) {
                rawName = "&b&lUltra Chunk Collector"; // Fallback for critical item naming
            }
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(rawName)
                    .decoration(TextDecoration.ITALIC, false));

            // Lore
            List<String> rawLoreLines = langManager.getStringList("chunkCollectorItemLore");
            boolean loreIsMissing = rawLoreLines.isEmpty();

            // Check if the list from getStringList is actually just the error message
            if (!loreIsMissing && rawLoreLines.size() == 1) {
                String firstLine = rawLoreLines.get(0);
                if (firstLine.contains("Missing translation") || firstLine.contains("Lang Error")) {
                    loreIsMissing = true;
                }
            }

            if (loreIsMissing) {
                rawLoreLines = new ArrayList<>();
                rawLoreLines.add("&7Place this in a chunk to");
                rawLoreLines.add("&7instantly collect all items!");
                // The support-block line is added to the fallback lore only when the config
                // requires a support block.
                if (ConfigManager.isRequireSupportBlock()) {
                    rawLoreLines.add("&eRequires a " + ConfigManager.getSupportBlockMaterial().toString().toLowerCase().replace("_", " ") + " underneath.");
                }
            }

            List<Component> loreComponents = new ArrayList<>();
            // Turns the enum name into readable text, for example STONE_BRICKS becomes "stone
            // bricks". It replaces %supportBlockMaterial% in every lore line, including the
            // fallback ones.
            String supportBlockNameFormatted = ConfigManager.getSupportBlockMaterial().toString().toLowerCase().replace("_", " ");
            for (String line : rawLoreLines) {
                String processedLine = line.replace("%supportBlockMaterial%", supportBlockNameFormatted);
                // Italic is switched off because custom names and lore otherwise show in italics.
                loreComponents.add(LegacyComponentSerializer.legacyAmpersand().deserialize(processedLine)
                        .decoration(TextDecoration.ITALIC, false));
            }
            meta.lore(loreComponents);

            // Persistent Data Tag
            meta.getPersistentDataContainer().set(CHUNK_COLLECTOR_TAG_KEY, PersistentDataType.BYTE, (byte) 1);

            // The edited meta must be written back, or the name, lore and tag are lost.
            collectorItem.setItemMeta(meta);
        } else {
            // With no meta the item goes back untagged, so isChunkCollectorItem will reject it.
            plugin.getLogger().warning("Failed to get ItemMeta for Chunk Collector item (Material: " + collectorMaterial + "). NBT/Lore will be missing.");
        }
        return collectorItem;
    }

    /**
     * True whenever a BYTE entry under the tag key exists, whatever its value.
     */
    public boolean isChunkCollectorItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(CHUNK_COLLECTOR_TAG_KEY, PersistentDataType.BYTE);
    }
}
