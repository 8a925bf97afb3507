// Stand-in for the RoseStacker API (dev.rosewood.rosestacker.api.RoseStackerAPI): knows the item entities that the
// stand-in server made stacks of.
package dev.rosewood.rosestacker.api;

import java.util.Map;
import java.util.WeakHashMap;

import dev.rosewood.rosestacker.stack.StackedItem;

import org.bukkit.entity.Item;

public final class RoseStackerAPI {

    private static final RoseStackerAPI INSTANCE = new RoseStackerAPI();
    private final Map<Item, StackedItem> stackedItems = new WeakHashMap<>();

    private RoseStackerAPI() {
    }

    public static RoseStackerAPI getInstance() {
        return INSTANCE;
    }

    public boolean isItemStacked(Item item) {
        return stackedItems.containsKey(item);
    }

    public StackedItem getStackedItem(Item item) {
        return stackedItems.get(item);
    }

    // the stand-in server's part: RoseStacker making this entity a stack of stackSize
    public StackedItem stack(Item item, int stackSize) {
        StackedItem stackedItem = new StackedItem(stackSize, item);
        stackedItems.put(item, stackedItem);
        return stackedItem;
    }
}
