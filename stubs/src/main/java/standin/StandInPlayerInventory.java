// Stand-in for the Spigot server, written for this project: a player's 36 slots and the off hand; the main hand is slot 0.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private ItemStack offHand;

    public StandInPlayerInventory() {
        super(36, "Inventory");
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(getHeldItemSlot());
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(getHeldItemSlot(), item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    @Override
    public int getHeldItemSlot() {
        return 0;
    }
}
