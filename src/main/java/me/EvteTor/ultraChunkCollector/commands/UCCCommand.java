/*
 * Handles the plug-in's command by passing the lower-cased first argument to give, list or reload,
 * and answers anything else with the usage message. give and reload need the admin permission,
 * while list works only for players and pages through the locations of the hoppers the sender
 * owns. Every reply is sent through the lang manager by message key, with placeholders built from
 * the arguments. onCommand always returns true, so Bukkit never adds its own usage text.
 */
package me.EvteTor.ultraChunkCollector.commands;

import java.util.List;

import me.EvteTor.ultraChunkCollector.UltraChunkCollector;
import me.EvteTor.ultraChunkCollector.managers.ConfigManager;
import me.EvteTor.ultraChunkCollector.managers.LangManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /ultrachunkcollector (alias /ucc): give, list and reload.
 */
public class UCCCommand implements CommandExecutor {

    private static final String ADMIN_PERMISSION = "ultrachunkcollector.admin";

    private final UltraChunkCollector plugin;
    /**
     * This is read once, so the command must be built after the plug-in has created its lang
     * manager, which is the order onEnable uses.
     */
    private final LangManager langManager;

    public UCCCommand(UltraChunkCollector plugin) {
        this.plugin = plugin;
        this.langManager = plugin.getLangManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the subcommand is "", which matches no case and falls through to the
        // usage message.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase();
        switch (subcommand) {
            case "give" -> giveCommand(sender, args);
            case "list" -> listCommand(sender, args);
            case "reload" -> reloadCommand(sender);
            default -> langManager.sendMessage(sender, "commandUsage", null);
        }
        return true;
    }

    // /ucc give <player> [amount]
    private void giveCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            langManager.sendMessage(sender, "noPermission", null);
            return;
        }
        if (args.length < 2) {
            langManager.sendMessage(sender, "commandUsage", null);
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            langManager.sendMessage(sender, "playerNotFound", LangManager.placeholders("player", args[1]));
            return;
        }
        int amount = args.length > 2 ? parsePositive(args[2]) : 1;
        // parsePositive gives 0 for "abc", "-3", "0" or an overflowing number, and each of these
        // ends here; args[2] exists at this point because amount can only be 0 when a third
        // argument was given.
        if (amount <= 0) {
            langManager.sendMessage(sender, "invalidAmount", LangManager.placeholders("amount", args[2]));
            return;
        }
        ItemStack collectorItem = plugin.getItemManager().getChunkCollectorItem(amount);
        if (collectorItem == null) {
            return;
        }
        // what doesn't fit is dropped at the player's feet
        for (ItemStack leftover : target.getInventory().addItem(collectorItem).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }
        langManager.sendMessage(sender, "itemGiven", LangManager.placeholders("amount", String.valueOf(amount), "player", target.getName()));
    }

    // /ucc list [page]
    private void listCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            langManager.sendMessage(sender, "playersOnly", null);
            return;
        }
        List<Location> hoppers = plugin.getHopperManager().getHoppersOwnedBy(player.getUniqueId());
        if (hoppers.isEmpty()) {
            langManager.sendMessage(player, "listEmpty", null);
            return;
        }
        // Math.max keeps a configured page size of 0 or less from causing a division by zero on
        // the next line.
        int perPage = Math.max(1, ConfigManager.getListItemsPerPage());
        // This is ceiling division: 11 hoppers at 5 per page give (11 + 4) / 5 = 3 pages.
        int pages = (hoppers.size() + perPage - 1) / perPage;
        int page = args.length > 1 ? parsePositive(args[1]) : 1;
        // Without a page argument the page is 1, which is always valid because the list is not
        // empty, so args[1] is only read when it was given.
        if (page < 1 || page > pages) {
            langManager.sendMessage(player, "invalidPage", LangManager.placeholders("page", args[1], "pages", String.valueOf(pages)));
            return;
        }
        langManager.sendMessage(player, "listHeader", LangManager.placeholders("page", String.valueOf(page), "pages", String.valueOf(pages)));
        // For page 3 of 11 hoppers at 5 per page, the slice runs from index 10 up to min(11, 15) =
        // 11, which is a single entry.
        for (Location location : hoppers.subList((page - 1) * perPage, Math.min(hoppers.size(), page * perPage))) {
            langManager.sendRawMessage(player, "listEntry", LangManager.placeholders("world", location.getWorld().getName(),
                    "x", String.valueOf(location.getBlockX()), "y", String.valueOf(location.getBlockY()), "z", String.valueOf(location.getBlockZ())));
        }
    }

    // /ucc reload
    private void reloadCommand(CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            langManager.sendMessage(sender, "noPermission", null);
            return;
        }
        // The config is reloaded before the language file, and the confirmation is sent after
        // both, so it uses the newly loaded messages.
        plugin.getConfigManager().reloadConfig();
        langManager.loadLang();
        langManager.sendMessage(sender, "configReloaded", null);
    }

    // the number, or 0 when it isn't a positive whole number
    private int parsePositive(String text) {
        // Input too large for an int, such as 3000000000, throws NumberFormatException and so also
        // gives 0.
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
