// Stand-in for the RoseStacker API (dev.rosewood.rosestacker.stack.StackedItem): one item entity standing for many.
package dev.rosewood.rosestacker.stack;

import org.bukkit.entity.Item;

public class StackedItem {

    private int stackSize;
    private final Item item;

    public StackedItem(int stackSize, Item item) {
        this.stackSize = stackSize;
        this.item = item;
    }

    public int getStackSize() {
        return stackSize;
    }

    public void setStackSize(int stackSize) {
        this.stackSize = stackSize;
    }

    public Item getItem() {
        return item;
    }
}
