// Stand-in server (not Paper): an item entity lying in a world.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {

    private ItemStack stack;

    StandInItem(StandInWorld world, Location location, ItemStack stack) {
        super(world, location, UUID.randomUUID());
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        // Returns a copy, while Paper returns a mirror of the entity's stack.
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public String toString() {
        return "Item{" + stack + "}";
    }
}
