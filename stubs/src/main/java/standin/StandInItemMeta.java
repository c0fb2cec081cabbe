// Stand-in for the Spigot server, written for this project: an item's meta and its stored data; clones are deep.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<NamespacedKey, Object> data = new HashMap<>();

    public static ItemMeta forType(Material type) {
        return switch (type) {
            case AIR -> null;
            case WRITABLE_BOOK, WRITTEN_BOOK -> new StandInBookMeta();
            default -> new StandInItemMeta();
        };
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : List.copyOf(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            @Override
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
                // No null checks here, so a null value is stored and then reads as absent; Bukkit
                // throws on null.
                data.put(key, value);
            }

            @Override
            public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
                return type.getComplexType().isInstance(data.get(key));
            }

            @Override
            public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
                // A value of another type gives null here, where Bukkit throws.
                return has(key, type) ? type.getComplexType().cast(data.get(key)) : null;
            }
        };
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.setLore(lore);
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
