// Stand-in server (not Paper): loads the plug-in through its plugin.yml, keeps worlds, players, the scheduler and
// the log, and plays the host's part of each job: it fires the event the game fires, then does what the game does
// when the event is not cancelled.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {

    private static final Pattern COLOR_CODES = Pattern.compile("\u00A7[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private final File root;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final List<String> log = new ArrayList<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Console console = new Console();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String source = logger.getName().equals(record.getLoggerName()) ? "" : "[" + record.getLoggerName() + "] ";
            String line = "[" + record.getLevel() + "] " + source + record.getMessage()
                    + (record.getThrown() == null ? "" : " " + record.getThrown());
            log.add(line);
            System.out.println(line);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private StandInServer(File root) {
        this.root = root;
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(logHandler);
        logger.setUseParentHandlers(false);
    }

    // starts a server in the folder root, with the world "world"
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer(root);
        Bukkit.setServer(server);
        server.createWorld("world");
        return server;
    }

    public StandInWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, key -> new StandInWorld(this, key));
    }

    // reads plugin.yml from the classpath, creates its main class and enables it, as Paper loads a plug-in
    public JavaPlugin loadPlugin() {
        Map<?, ?> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
        ((Map<?, ?>) description.get("commands")).forEach((name, value) -> {
            Map<?, ?> entry = value instanceof Map<?, ?> map ? map : Map.of();
            List<String> aliases = new ArrayList<>();
            if (entry.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            }
            pluginCommands.put(String.valueOf(name), new PluginCommand(String.valueOf(name), (String) entry.get("usage"), aliases));
        });
        ((Map<?, ?>) description.get("permissions")).forEach((name, value) -> permissionDefaults.put(String.valueOf(name).toLowerCase(),
                value instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        commands.putAll(pluginCommands);
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            // Only onEnable runs here; Paper calls onLoad first, before enabling the plug-in.
            enable(plugin, (String) description.get("name"), pluginCommands);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + description.get("main"), e);
        }
    }

    // the RoseStacker plug-in, known by name; load it before the plug-in that soft-depends on it
    public void loadRoseStacker() {
        enable(new JavaPlugin() { }, "RoseStacker", Map.of());
    }

    private void enable(JavaPlugin plugin, String name, Map<String, PluginCommand> pluginCommands) {
        Logger pluginLogger = Logger.getLogger(name);
        pluginLogger.setParent(logger);
        plugin.init(this, name, new File(root, "plugins" + File.separator + name), pluginLogger, pluginCommands);
        pluginManager.addPlugin(plugin);
        pluginLogger.info("Enabling " + name);
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + name, e);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.removePlugin(plugin);
    }

    // disables the plug-ins, last loaded first, and lets go of the log
    public void stop() {
        List<Plugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        plugins.forEach(plugin -> disable((JavaPlugin) plugin));
        logger.removeHandler(logHandler);
        Bukkit.setServer(null);
    }

    /**
     * No login event or PlayerJoinEvent is fired here, unlike Paper, so no listener hears of this
     * player joining; the player is only added to the players map.
     */
    public StandInPlayer join(String name) {
        StandInWorld world = worlds.get("world");
        StandInPlayer player = new StandInPlayer(this, world, new Location(world, 0.5, 64, 0.5), name);
        players.put(player.getUniqueId(), player);
        logger.info(name + " joined the game");
        return player;
    }

    // advances the server by this many ticks: entities age, due tasks run
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            worlds.values().forEach(StandInWorld::tick);
            scheduler.tick();
        }
    }

    void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    // the player places the item in his main hand (slot 0) as this block
    public boolean placeBlock(StandInPlayer player, Block block) {
        ItemStack hand = player.getInventory().getItem(0);
        if (hand == null) {
            return false;
        }
        Material previous = block.getType();
        block.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, player);
        callEvent(event);
        if (event.isCancelled()) {
            block.setType(previous);
            return false;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }
        return true;
    }

    // the player breaks the block: a container's contents drop, and the block itself unless told not to or creative
    public boolean breakBlock(StandInPlayer player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        Material type = block.getType();
        Inventory inventory = ((StandInBlock) block).getInventory();
        block.setType(Material.AIR);
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        if (inventory != null) {
            Arrays.stream(inventory.getContents()).filter(item -> item != null).forEach(item -> block.getWorld().dropItemNaturally(center, item));
        }
        // No BlockDropItemEvent follows here, unlike Paper, where handlers can still change or
        // remove the block's drops after the break; each drop only fires ItemSpawnEvent through
        // dropItemNaturally.
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
            block.getWorld().dropItemNaturally(center, new ItemStack(type));
        }
        return true;
    }

    // the player right-clicks the block; a container opens unless the event is cancelled
    public void rightClick(StandInPlayer player, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
        callEvent(event);
        Inventory inventory = ((StandInBlock) block).getInventory();
        if (!event.isCancelled() && inventory != null) {
            player.openInventory(inventory);
        }
    }

    // a mob dies here; the drops left in the event's list spawn afterwards
    public void killMob(Location location, ItemStack... drops) {
        StandInWorld world = (StandInWorld) location.getWorld();
        Mob mob = new Mob(world, location);
        world.addEntity(mob);
        EntityDeathEvent event = new EntityDeathEvent(mob, new ArrayList<>(Arrays.asList(drops)));
        callEvent(event);
        mob.remove();
        event.getDrops().forEach(drop -> world.dropItemNaturally(location, drop));
    }

    // the hopper pushes one item of its first stack into the target container, unless the event is cancelled
    public void hopperPush(Block hopper, Block target) {
        Inventory source = ((StandInBlock) hopper).getInventory();
        Inventory destination = ((StandInBlock) target).getInventory();
        for (int slot = 0; slot < source.getSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack == null) {
                continue;
            }
            ItemStack one = stack.clone();
            one.setAmount(1);
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, one, destination);
            callEvent(event);
            if (!event.isCancelled() && destination.addItem(event.getItem().clone()).isEmpty()) {
                stack.setAmount(stack.getAmount() - 1);
            }
            return;
        }
    }

    // a click on a raw slot of the player's open window; the upper inventory's slots come first
    public void click(StandInPlayer player, int rawSlot, InventoryAction action) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, action);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        Inventory clicked = event.getClickedInventory();
        int slot = event.getSlot();
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        // Only these three actions change anything; every other action still fires
        // InventoryClickEvent but moves no item, whereas the game carries each action out.
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                clicked.setItem(slot, null);
            }
            case PLACE_ALL -> {
                if (current == null) {
                    clicked.setItem(slot, cursor);
                    player.setItemOnCursor(null);
                } else if (current.isSimilar(cursor)) {
                    current.setAmount(current.getAmount() + cursor.getAmount());
                    player.setItemOnCursor(null);
                }
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (current != null) {
                    Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                    clicked.setItem(slot, other.addItem(current.clone()).get(0));
                }
            }
            default -> {
            }
        }
    }

    // the player drags the stack on his cursor evenly over these empty raw slots
    public void drag(StandInPlayer player, int... rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        int each = cursor.getAmount() / rawSlots.length;
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int rawSlot : rawSlots) {
            ItemStack placed = cursor.clone();
            placed.setAmount(each);
            newItems.put(rawSlot, placed);
        }
        ItemStack rest = cursor.clone();
        rest.setAmount(cursor.getAmount() - each * rawSlots.length);
        InventoryDragEvent event = new InventoryDragEvent(view, newItems);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int topSize = view.getTopInventory().getSize();
        newItems.forEach((rawSlot, item) -> (rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory())
                .setItem(rawSlot < topSize ? rawSlot : rawSlot - topSize, item));
        player.setItemOnCursor(rest);
    }

    // the player closes his window; the stack on his cursor goes back to his inventory
    public void closeInventory(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            return;
        }
        callEvent(new InventoryCloseEvent(view));
        player.clearOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        player.setItemOnCursor(null);
        if (!cursor.getType().isAir()) {
            player.getInventory().addItem(cursor).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    // a command typed by the console or a player, without the slash
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        logger.info(sender.getName() + " issued server command: /" + commandLine);
        PluginCommand command = commands.values().stream()
                .filter(candidate -> candidate.getName().equals(label) || candidate.getAliases().contains(label))
                .findFirst().orElse(null);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // A command without an executor counts as not handled here, while in Bukkit a
        // PluginCommand's executor defaults to its owning plug-in, whose onCommand then runs; no
        // permission declared for the command is checked first either, unlike Bukkit's
        // PluginCommand.
        boolean handled = command.getExecutor() != null
                && command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        if (!handled && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", label));
        }
        return handled;
    }

    boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(), "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            // Only the exact text "not op" grants the permission to non-operators; Bukkit also
            // reads spellings such as "notop" and "!op" this way, while here they and any unknown
            // value fall to op.
            case "not op" -> !op;
            default -> op;
        };
    }

    Set<String> declaredPermissions() {
        return permissionDefaults.keySet();
    }

    public Console getConsole() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    // every line logged since the start
    public List<String> getLog() {
        return log;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The title is ignored here, whereas Bukkit shows it as the window's title.
        return new StandInInventory(size, owner);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public StandInWorld getWorld(String name) {
        return worlds.get(name);
    }

    static String legacy(Component component) {
        return component == null ? "" : LegacyComponentSerializer.legacySection().serialize(component);
    }

    static String plain(String legacyText) {
        return COLOR_CODES.matcher(legacyText).replaceAll("");
    }

    static String plain(Component component) {
        return plain(legacy(component));
    }

    // the console: every permission, its messages logged
    public class Console implements CommandSender {

        private final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(plain(message));
            logger.info(plain(message));
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(legacy(message));
        }

        public List<String> getMessages() {
            return messages;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // The console holds every permission here, even one declared with default false; in
            // Bukkit the console is an operator, so such a permission is denied to it unless
            // granted, and getEffectivePermissions is not empty there.
            return true;
        }

        @Override
        public Set<PermissionAttachmentInfo> getEffectivePermissions() {
            return Set.of();
        }
    }

    private static class Mob extends StandInEntity implements LivingEntity {

        Mob(StandInWorld world, Location location) {
            super(world, location, UUID.randomUUID());
        }
    }
}
