/*
 * Tests signing a writable book with the author menu. The edit event is cancelled, so the book
 * stays unsigned, and a tick later the player is asked to choose. The button then sets the visible
 * author, while /anonnotes check still finds the real one. Further cases cover signing without the
 * permission or the feature, a book in the off hand, and a full inventory where the result is
 * dropped.
 */
package dev.galrazo.anonnotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

class BookTest extends PluginTest {
    /**
     * Signs a main-hand book with two pages and the given title and checks that the edit is
     * cancelled. It waits one tick for the prompt, clicks the button (3 anonymous, 5 named) and
     * returns the main-hand meta.
     */
    private BookMeta signAndChoose(String title, int button) {
        player.getInventory().setItemInMainHand(new ItemStack(Material.WRITABLE_BOOK));
        assertTrue(player.editBook(List.of("First page", "Second page"), title).isCancelled());
        assertEquals(Material.WRITABLE_BOOK, held().getType());
        server.tick();
        assertEquals("Choose whether the book is anonymous or carries your name.", told());
        player.click(button);
        return (BookMeta) held().getItemMeta();
    }

    @Test
    void signingAnonymouslyKeepsTitleAndPagesAndTheRealAuthor() {
        BookMeta book = signAndChoose("Diary", 3);

        assertEquals("The book's author is hidden.", told());
        assertEquals("Diary", book.getTitle());
        assertEquals("Anonymous", book.getAuthor());
        assertEquals(List.of("First page", "Second page"), book.getPages());
        // Only anonnotes.admin is granted here, not anonnotes.check, yet check still answers with
        // the stored real author.
        player.permissions.put("anonnotes.admin", true);
        server.dispatchCommand(player, "anonnotes check");
        assertEquals("Book creator: Alex (anonymous)", last(player.chat));
    }

    @Test
    void signingUnderTheOwnNameWithoutATitleGetsTheDefaultTitle() {
        BookMeta book = signAndChoose("", 5);

        assertEquals("Book saved with your name.", told());
        assertEquals("Book", book.getTitle());
        assertEquals("Alex", book.getAuthor());
    }

    @Test
    void savingOrSigningWithoutTheFeaturePassesThrough() throws Exception {
        player.getInventory().setItemInMainHand(new ItemStack(Material.WRITABLE_BOOK));
        // A null title is a save, not a signing, so the event is not cancelled.
        assertFalse(player.editBook(List.of("Draft"), null).isCancelled());
        player.permissions.put("anonnotes.book.use", false);
        assertFalse(player.editBook(List.of("Draft"), "Mine").isCancelled());

        // Clearing removes the denial above, so only the disabled feature can explain the
        // pass-through and the missing menu.
        player.permissions.clear();
        setConfigAndReload("book.enabled", false);
        player.getInventory().setItemInMainHand(new ItemStack(Material.WRITABLE_BOOK));
        assertFalse(player.editBook(List.of("Draft"), "Mine").isCancelled());
        server.tick();
        assertNull(player.getOpenInventory());
    }

    @Test
    void aBookSignedInTheOffHandIsReplacedThere() {
        player.getInventory().setItemInOffHand(new ItemStack(Material.WRITABLE_BOOK));
        player.editBook(List.of("Page"), "Diary");
        server.tick();
        player.click(3);
        assertEquals("Anonymous", ((BookMeta) player.getInventory().getItemInOffHand().getItemMeta()).getAuthor());
        assertNull(player.getInventory().getItem(0));
    }

    @Test
    void aResultForASlotTheInventoryRefusesIsDroppedWhenTheInventoryIsFull() {
        // Slots 0 to 35 are filled with paper, which leaves no free slot for the result.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Material.PAPER));
        }
        BookMeta meta = (BookMeta) new ItemStack(Material.WRITABLE_BOOK).getItemMeta();
        // Slot 99 lies beyond those 36 slots and the last argument marks a signing. After the
        // named button the book can only end up among the world's dropped items.
        server.callEvent(new PlayerEditBookEvent(player, 99, meta, meta, true));
        server.tick();
        player.click(5);
        assertEquals("Alex", ((BookMeta) server.world.dropped.get(0).getItemStack().getItemMeta()).getAuthor());
    }
}
