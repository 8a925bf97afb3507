// Stand-in server (not Paper): item meta with a display name, lore and a persistent data container.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInItemMeta implements ItemMeta {

    private Component displayName;
    private List<Component> lore;
    private DataContainer data = new DataContainer();

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore(lore);
        copy.data = new DataContainer();
        copy.data.values.putAll(data.values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore) && data.values.equals(other.data.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data.values);
    }

    @Override
    public String toString() {
        return "meta{name=" + StandInServer.plain(displayName) + ", data=" + data.values.keySet() + "}";
    }

    /**
     * set keeps the value exactly as given, with no conversion to the primitive type and no null
     * check, and has tests the complex type; Paper converts the value, rejects null and checks the
     * stored primitive type.
     */
    private static class DataContainer implements PersistentDataContainer {

        private final Map<NamespacedKey, Object> values = new HashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, value);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }
    }
}
