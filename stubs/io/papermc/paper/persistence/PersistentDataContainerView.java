// Stand-in for the Paper API (io.papermc.paper.persistence.PersistentDataContainerView): read access to persistent data.
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public interface PersistentDataContainerView {

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
}
