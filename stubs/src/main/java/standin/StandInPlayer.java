// Stand-in for the Spigot server, written for this project: a player, what they were shown, and their actions.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;

public final class StandInPlayer implements Player {
    private record View(Inventory getTopInventory, HumanEntity getPlayer, String getTitle) implements InventoryView {
    }

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    // Granted (true) or denied (false); what is in neither has its plugin.yml default.
    public final Map<String, Boolean> permissions = new HashMap<>();
    public final List<String> chat = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();
    public boolean op;
    private ItemStack openBook;
    private InventoryView openView;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public Location getLocation() {
        return new Location();
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, server.permissionDefault(permission, op));
    }

    @Override
    public void sendMessage(String message) {
        chat.add(message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                (position == ChatMessageType.ACTION_BAR ? actionBar : chat).add(TextComponent.toLegacyText(components));
            }
        };
    }

    @Override
    public void updateInventory() {
    }

    public ItemStack getOpenBook() {
        return openBook;
    }

    @Override
    public void openBook(ItemStack book) {
        if (book == null || book.getType() != Material.WRITTEN_BOOK) {
            throw new IllegalArgumentException("Only a written book can be opened");
        }
        openBook = book.clone();
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new View(inventory, this, ((StandInInventory) inventory).title);
        return openView;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            server.callEvent(new InventoryCloseEvent(view));
        }
    }

    public PlayerInteractEvent rightClick() {
        return server.callEvent(new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, inventory.getItemInMainHand(), EquipmentSlot.HAND));
    }

    // Saves the book and quill in the main hand, or else the one in the off hand (slot -1), with these pages, or
    // signs it when a title is given. Unless a handler cancels, that hand then holds the saved book or the written one.
    public PlayerEditBookEvent editBook(List<String> pages, String title) {
        boolean offHand = inventory.getItemInMainHand().getType() != Material.WRITABLE_BOOK;
        int slot = offHand ? -1 : inventory.getHeldItemSlot();
        BookMeta previous = (BookMeta) (offHand ? inventory.getItemInOffHand() : inventory.getItem(slot)).getItemMeta();
        BookMeta edited = previous.clone();
        edited.setPages(pages);
        if (title != null) {
            edited.setTitle(title);
            edited.setAuthor(name);
        }
        PlayerEditBookEvent event = server.callEvent(new PlayerEditBookEvent(this, slot, previous, edited, title != null));
        if (!event.isCancelled()) {
            ItemStack book = new ItemStack(title != null ? Material.WRITTEN_BOOK : Material.WRITABLE_BOOK);
            book.setItemMeta(event.getNewBookMeta());
            if (offHand) {
                inventory.setItemInOffHand(book);
            } else {
                inventory.setItem(slot, book);
            }
        }
        return event;
    }

    // A click on a raw slot of the open view: the top inventory first, then the player's own.
    public InventoryClickEvent click(int rawSlot) {
        return server.callEvent(new InventoryClickEvent(openView, rawSlot));
    }

    // The server closes what the player had open once the quit is handled.
    public void quit() {
        server.callEvent(new PlayerQuitEvent(this));
        closeInventory();
    }
}
