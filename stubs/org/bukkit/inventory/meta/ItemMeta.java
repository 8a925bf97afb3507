// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): name, lore and persistent data of an item.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {

    void displayName(Component displayName);

    void lore(List<? extends Component> lore);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
