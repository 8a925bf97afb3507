// Stand-in server (not Paper): an inventory that stacks as the game does; getItem hands out the live stack.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {

    private final ItemStack[] contents;
    private final InventoryHolder holder;

    public StandInInventory(int size, InventoryHolder holder) {
        this.contents = new ItemStack[size];
        this.holder = holder;
    }

    @Override
    public int getSize() {
        return contents.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = contents[index];
        if (item != null && (item.getAmount() <= 0 || item.getType().isAir())) {
            contents[index] = null;
        }
        return contents[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        contents[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    // fills similar stacks first, then empty slots; what does not fit comes back under the argument's index
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null element fails here with NullPointerException, while Paper rejects null with
            // IllegalArgumentException.
            ItemStack item = items[i];
            int max = Math.min(64, item.getMaxStackSize());
            int remaining = item.getAmount();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack current = getItem(slot);
                if (current != null && current.isSimilar(item) && current.getAmount() < max) {
                    int moved = Math.min(remaining, max - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    contents[slot] = item.clone();
                    contents[slot].setAmount(Math.min(remaining, max));
                    remaining -= contents[slot].getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }

    @Override
    public ItemStack[] getContents() {
        for (int slot = 0; slot < contents.length; slot++) {
            getItem(slot);
        }
        return contents.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    // how many items of this material the inventory holds
    public int count(Material type) {
        int total = 0;
        for (ItemStack item : getContents()) {
            total += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return total;
    }

    static class Players extends StandInInventory implements PlayerInventory {

        Players() {
            // Only 36 slots and no holder, while Paper's player inventory also counts armour and
            // off-hand slots and names the player as holder.
            super(36, null);
        }
    }
}
