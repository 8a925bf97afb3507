// Stand-in server (not Paper): a player with permissions, game mode, an inventory and cursor, an open window, and
// the messages received, kept as plain text and logged.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class StandInPlayer extends StandInEntity implements Player {

    private final StandInServer server;
    private final String name;
    private final StandInInventory.Players inventory = new StandInInventory.Players();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private ItemStack cursor;
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private boolean op;

    StandInPlayer(StandInServer server, StandInWorld world, Location location, String name) {
        super(world, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    // opening a window closes the one open before, as the game does
    @Override
    public InventoryView openInventory(Inventory top) {
        server.closeInventory(this);
        openView = new View(top);
        return openView;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    void clearOpenInventory() {
        openView = null;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * This is always true here, while Paper reports whether the player is still connected.
     */
    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /**
     * The sound is only logged with the player's name, while Paper sends it to the client at the
     * given location, volume and pitch.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.getLogger().info("[" + name + "] hears " + sound);
    }

    /**
     * The body is empty here, while Paper resends the player's inventory contents to the client.
     */
    @Override
    public void updateInventory() {
    }

    /**
     * The message is only added to the list that getMessages returns and logged after passing
     * through StandInServer.plain, while Paper sends it to the client.
     */
    @Override
    public void sendMessage(String message) {
        messages.add(StandInServer.plain(message));
        server.getLogger().info("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInServer.legacy(message));
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // grants (true) or denies (false) a permission, as a permissions plug-in would
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(), value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission.toLowerCase());
        return value != null ? value : server.permissionDefault(permission, op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<String> names = new HashSet<>(permissions.keySet());
        names.addAll(server.declaredPermissions());
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        names.forEach(permission -> result.add(new PermissionAttachmentInfo(permission, hasPermission(permission))));
        return result;
    }

    private class View implements InventoryView {

        private final Inventory top;

        View(Inventory top) {
            this.top = top;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return inventory;
        }

        @Override
        public HumanEntity getPlayer() {
            return StandInPlayer.this;
        }
    }
}
