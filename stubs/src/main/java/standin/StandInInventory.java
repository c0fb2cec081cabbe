// Stand-in for the Spigot server, written for this project: an inventory of numbered slots; a slot outside it throws.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    final String title;
    private final ItemStack[] items;

    public StandInInventory(int size, String title) {
        items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    // Each item goes into the first empty slot; what finds none is handed back by its argument index.
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < added.length; i++) {
            int free = Arrays.asList(items).indexOf(null);
            if (free < 0) {
                leftover.put(i, added[i]);
            } else {
                items[free] = added[i];
            }
        }
        return leftover;
    }
}
