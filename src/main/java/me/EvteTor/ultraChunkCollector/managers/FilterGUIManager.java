package me.EvteTor.ultraChunkCollector.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.utils.HopperFilter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The last row of GUI_SIZE slots holds filler and the mode button, and every slot above it is a
 * filter slot, e.g. size 54 gives filter slots 0 to 44 and a locked row 45 to 53.
 */
public class FilterGUIManager implements Listener {

    private final UltraChunkCollector plugin;
    private final HopperManager hopperManager;
    private final LangManager langManager;
    private final NamespacedKey GUI_ITEM_KEY;

    private final Map<UUID, Location> openGUIs = new HashMap<>();
    private final String GUI_TITLE;
    private final int GUI_SIZE;
    private final ItemStack FILLER_ITEM;
    private final int MODE_SLOT;
    private final ItemStack WHITELIST_BUTTON;
    private final ItemStack BLACKLIST_BUTTON;

    // starts the filter gui manager
    public FilterGUIManager(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.hopperManager = plugin.getHopperManager();
        this.langManager = plugin.getLangManager();
        this.GUI_ITEM_KEY = new NamespacedKey(plugin, "ucc_gui_item");

        // The filterGUI section must exist, with whitelistItem and blacklistItem inside it; a
        // missing section ends construction with a NullPointerException.
        ConfigurationSection guiConfig = plugin.getConfig().getConfigurationSection("filterGUI");
        this.GUI_TITLE = guiConfig.getString("title", "&8Hopper Filter &7- &a%mode%");
        this.GUI_SIZE = guiConfig.getInt("size", 54);

        // stops the setup if the filler material is invalid.
        try {
            // Unlike ConfigManager, the name is not upper-cased here, so it must match the
            // Material constant exactly.
            this.FILLER_ITEM = new ItemStack(Material.valueOf(guiConfig.getString("fillerItem", "GRAY_STAINED_GLASS_PANE")));
            ItemMeta meta = FILLER_ITEM.getItemMeta();
            if (meta != null) {
                meta.displayName(Component.text(" ")); // blank name for the filler
                // This tag is what isGuiItem checks, so filler panes cannot be moved or kept in
                // the player's inventory.
                meta.getPersistentDataContainer().set(GUI_ITEM_KEY, PersistentDataType.BYTE, (byte) 1);
                FILLER_ITEM.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid fillerItem material in config.yml!", e);
        }

        // Bukkit only creates inventories whose size is a multiple of 9. MODE_SLOT must fall in
        // the last row; otherwise filter items overwrite the button on open, and the button is
        // saved as a filter item on close.
        this.MODE_SLOT = guiConfig.getInt("modeToggleSlot", 49);
        // isWhitelistButton compares only material, so the two buttons need different materials or
        // a saved mode always reads as WHITELIST.
        this.WHITELIST_BUTTON = createButtonItem(guiConfig.getConfigurationSection("whitelistItem"));
        this.BLACKLIST_BUTTON = createButtonItem(guiConfig.getConfigurationSection("blacklistItem"));
    }
    private ItemStack createButtonItem(ConfigurationSection section) {
        Material material = Material.valueOf(section.getString("material"));
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(section.getString("name")));
        List<Component> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) {
            lore.add(LegacyComponentSerializer.legacyAmpersand().deserialize(line));
        }
        meta.lore(lore);
        meta.getPersistentDataContainer().set(GUI_ITEM_KEY, PersistentDataType.BYTE, (byte) 1); // marks the button as a GUI item
        item.setItemMeta(meta);
        return item;
    }


    public void openGUI(Player player, Location hopperLocation) {
        // A hopper with no stored filter opens as an empty whitelist.
        HopperFilter filter = hopperManager.getHopperFilter(hopperLocation).orElse(new HopperFilter(HopperFilter.FilterMode.WHITELIST, new ArrayList<>()));

        String title = GUI_TITLE.replace("%mode%", filter.mode().toString());
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE, LegacyComponentSerializer.legacyAmpersand().deserialize(title));

        //adds filler items
        for (int i = GUI_SIZE - 9; i < GUI_SIZE; i++) {
            gui.setItem(i, FILLER_ITEM);
        }

        //sets mode toggle button
        gui.setItem(MODE_SLOT, filter.mode() == HopperFilter.FilterMode.WHITELIST ? WHITELIST_BUTTON : BLACKLIST_BUTTON);

        //sets item slots
        int filterSlotCount = GUI_SIZE - 9;
        // Stored items past the last filter slot are not shown. Since the close handler saves only
        // what the GUI holds, they are dropped from the filter when it closes.
        for (int j = 0; j < filter.items().size() && j < filterSlotCount; j++) {
            gui.setItem(j, filter.items().get(j));
        }

        // This entry activates the click, drag and close handlers for the player, and it is
        // removed only on close.
        openGUIs.put(player.getUniqueId(), hopperLocation);
        player.openInventory(gui);
    }

    /**
     * HIGHEST runs after lower-priority listeners, so the cancellations here take precedence over
     * theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        // adds GUI security
        if (!openGUIs.containsKey(event.getWhoClicked().getUniqueId())) {
            return;
        }
        // The cast holds because entries are only added in openGUI, for a Player.
        Player player = (Player) event.getWhoClicked();

        // blocks double-clicking items.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        // blocks moving any registered GUI item.
        if (isGuiItem(event.getCurrentItem())) {
            event.setCancelled(true);

            // this just checks to see if the player clicked the mode button.
            if (event.getSlot() == MODE_SLOT && event.getClickedInventory() != null && event.getClickedInventory().equals(event.getView().getTopInventory())) {
                Inventory inventory = event.getView().getTopInventory();
                // Only the button is swapped here; the mode is read back from this slot and saved
                // in onInventoryClose.
                HopperFilter.FilterMode newMode = isWhitelistButton(event.getCurrentItem()) ? HopperFilter.FilterMode.BLACKLIST : HopperFilter.FilterMode.WHITELIST;
                inventory.setItem(MODE_SLOT, newMode == HopperFilter.FilterMode.WHITELIST ? WHITELIST_BUTTON : BLACKLIST_BUTTON);
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            }
            return;
        }

        // blocks hotbar swaps into the bottom row of the GUI.
        if ((event.getAction() == InventoryAction.HOTBAR_SWAP || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) && event.getRawSlot() < GUI_SIZE && event.getRawSlot() >= GUI_SIZE - 9) {
            event.setCancelled(true);
            return;
        }

        // blocks any click in the bottom row of the GUI.
        Inventory topInventory = event.getView().getTopInventory();
        // Raw slots below GUI_SIZE belong to the GUI, so with size 54 this blocks raw slots 45 to
        // 53.
        if (event.getRawSlot() < GUI_SIZE && event.getRawSlot() >= GUI_SIZE - 9) {
            event.setCancelled(true);
            return;
        }

        // task to let vanilla finish moving the item, also for a shift-click from the player's inventory
        if (event.getClickedInventory() != null && (event.getClickedInventory().equals(topInventory) || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY)) {
            // This covers clicks inside the GUI and shift-clicks from the player's inventory, the
            // click paths that put items into filter slots.
            scheduleCleanupTask(player, topInventory);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!openGUIs.containsKey(event.getWhoClicked().getUniqueId())) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        for (int slot : event.getRawSlots()) {
            //denies dragging items into the bottom row or over a registered GUI item.
            if (slot < topInventory.getSize() && slot >= GUI_SIZE - 9) {
                event.setCancelled(true);
                return;
            }
            // Raw slots at or beyond the GUI size are in the player's inventory and give null
            // here, so only GUI slots are checked for tagged items.
            ItemStack itemInSlot = slot < topInventory.getSize() ? topInventory.getItem(slot) : null;
            if (isGuiItem(itemInSlot)) {
                event.setCancelled(true);
                return;
            }
        }
        scheduleCleanupTask((Player) event.getWhoClicked(), topInventory);
    }


    // waits one tick for the click or drag to be processed before checking for duplicates and returning them to the player
    private void scheduleCleanupTask(Player player, Inventory topInventory) {
        // delays the check so vanilla can handle the drag/click first
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the player left before the tick ran, nothing is moved, returned or dropped.
            if (!player.isOnline()) return;

            List<ItemStack> uniqueItems = new ArrayList<>();

            for (int i = 0; i < GUI_SIZE - 9; i++) {
                ItemStack item = topInventory.getItem(i);

                if (item == null || item.getType().isAir()) continue;

                // isSimilar ignores stack size, so stacks of the same item with different amounts
                // count as duplicates.
                boolean isDuplicate = uniqueItems.stream().anyMatch(unique -> unique.isSimilar(item));

                if (isDuplicate) {
                    topInventory.setItem(i, null); // removes duplicate from GUI
                    // The whole duplicate stack goes back; addItem returns what did not fit, and
                    // that is dropped at the player.
                    HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item); // gives full item back to the player
                    for (ItemStack leftover : leftovers.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                } else {
                    uniqueItems.add(item.clone()); // if the item is unique, it's kept to check against later

                    //force re-stack logic
                    if (item.getAmount() > 1) {
                        int remainderAmount = item.getAmount() - 1;
                        // For example, a stack of 16 placed in a slot leaves 1 in the GUI and
                        // returns 15 to the player.
                        item.setAmount(1); //the actual filter item in the GUI must always be 1

                        //puts the remainder back into the player's inventory.
                        ItemStack remainder = item.clone();
                        remainder.setAmount(remainderAmount);

                        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(remainder);
                        //if the player's inventory is full, drop whatever is left over on the ground.
                        for (ItemStack leftover : leftovers.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                        }
                    }
                }
            }
        }, 1L);
    }


    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        UUID playerUUID = event.getPlayer().getUniqueId();
        if (!openGUIs.containsKey(playerUUID)) {
            return;
        }
        Player player = (Player) event.getPlayer();
        Location hopperLocation = openGUIs.get(playerUUID);
        Inventory gui = event.getInventory();

        //gather data to save
        List<ItemStack> filterItems = new ArrayList<>();
        int filterSlotCount = GUI_SIZE - 9; // every slot above the bottom row
        for (int i = 0; i < filterSlotCount; i++) {
            ItemStack item = gui.getItem(i);
            if (item != null && !item.getType().isAir()) {
                // cloning the item for saving to prevent reference issues.
                ItemStack singleItem = item.clone();
                // The cleanup task runs a tick late, so a GUI closed before it ran can still hold
                // stacks. Saving clones at amount 1 keeps the stored filter to single items
                // regardless.
                singleItem.setAmount(1);
                filterItems.add(singleItem);
            }
        }

        ItemStack modeItem = gui.getItem(MODE_SLOT);
        // Any item other than the whitelist material, including an empty slot, is saved as
        // BLACKLIST.
        HopperFilter.FilterMode mode = isWhitelistButton(modeItem) ? HopperFilter.FilterMode.WHITELIST : HopperFilter.FilterMode.BLACKLIST;
        HopperFilter newFilter = new HopperFilter(mode, filterItems);
        hopperManager.setHopperFilter(hopperLocation, newFilter);

        langManager.sendMessage(player, "filterGUISaved", null);
        // The entry is removed only after saving; sanitizing then strips any tagged filler or
        // button that reached the player's inventory or cursor.
        openGUIs.remove(playerUUID);
        sanitizePlayerInventory(player);
    }

    //this just ensures items from the GUI can't be left in the player's inventory or on the cursor
    private void sanitizePlayerInventory(Player player) {
        boolean removed = false;
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            if (isGuiItem(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, null);
                removed = true;
            }
        }
        if (isGuiItem(player.getItemOnCursor())) {
            player.setItemOnCursor(null);
            removed = true;
        }

        if (removed) {
            player.updateInventory();
            if (ConfigManager.isDebugMode()) { // sends a debug message if the plugin actually finds any items
                plugin.getLogger().warning("Removed illegal GUI items from " + player.getName() + " after closing Filter GUI.");
            }
        }
    }


    private boolean isWhitelistButton(ItemStack item) {
        // Only the material is compared, not name, lore or tag.
        return item != null && item.getType() == WHITELIST_BUTTON.getType();
    }

    private boolean isGuiItem(ItemStack item) {
        // Items without meta, such as air, are never treated as GUI items.
        return item != null && item.getItemMeta() != null && item.getPersistentDataContainer().has(GUI_ITEM_KEY, PersistentDataType.BYTE);
    }
}
