/*
 * Tests the note path. Right-clicking plain paper in the main hand turns one sheet into a draft
 * and prompts for the writer. Saving the draft checks the text, length, permission and config, and
 * a tick later opens a menu whose buttons make an anonymous or a named note. Refused drafts come
 * back with a reason, and reading a note opens it as a book.
 */
package dev.galrazo.anonnotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

class NoteTest extends PluginTest {
    @Test
    void paperBecomesADraftAndTheEditorIsAskedToOpen() {
        // Of three sheets, one becomes the draft in hand and the other two end up in slot 1.
        player.getInventory().setItemInMainHand(new ItemStack(Material.PAPER, 3));

        // DENY stops the paper's normal use.
        assertEquals(Event.Result.DENY, player.rightClick().useItemInHand());
        assertEquals("Note draft", heldName());
        assertEquals(2, player.getInventory().getItem(1).getAmount());
        assertEquals(List.of("Maximum characters in a note: 266"), plain(player.chat));
        server.tick();
        server.tick();
        assertEquals("If the writing window did not open, right-click with the book and quill in hand.", told());
    }

    @Test
    void renamedPaperOrTheOffHandStartNothing() {
        player.getInventory().setItemInMainHand(renamedPaper());

        assertFalse(player.rightClick().isCancelled());
        // Paper used from the off hand is ignored too.
        assertFalse(server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, new ItemStack(Material.PAPER), EquipmentSlot.OFF_HAND)).isCancelled());
        assertTrue(player.chat.isEmpty());
    }

    @Test
    void aSavedDraftOpensTheAuthorMenu() {
        player.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        player.rightClick();
        // The pages joined with a blank line make exactly the 266 characters allowed.
        assertTrue(player.editBook(List.of("a".repeat(130), "b".repeat(134)), null).isCancelled());
        // The menu is not open right after the save and only appears after the tick.
        assertNull(player.getOpenInventory());

        server.tick();
        assertEquals("§0Choose the author", player.getOpenInventory().getTitle());
        Inventory menu = player.getOpenInventory().getTopInventory();
        assertEquals(Material.LIME_DYE, menu.getItem(3).getType());
        assertEquals(Material.NAME_TAG, menu.getItem(5).getType());
        assertEquals("Choose whether the note is anonymous or carries your name.", told());
    }

    @Test
    void refusedDraftsComeBack() throws Exception {
        // Text of only spaces counts as empty, and the draft turns back into one plain paper.
        saveDraft("   ");
        assertEquals(1, held().getAmount());
        assertEquals(Material.PAPER, held().getType());
        assertEquals("Empty note cancelled, the paper is returned.", told());

        // With the two-character separator this gives 130 + 2 + 135 = 267, one over the limit.
        saveDraft("a".repeat(130), "b".repeat(135));
        assertDraftBack("The note is too long (267/266 characters), shorten the text.");

        player.permissions.put("anonnotes.note.create", false);
        // No right-click is needed because the refusal left the draft in hand, so it is saved
        // again directly.
        player.editBook(List.of("Hello"), null);
        assertDraftBack("You don't have permission.");

        player.permissions.clear();
        // With permissions cleared, the refusal can only come from note.enabled being false.
        setConfigAndReload("note.enabled", false);
        player.editBook(List.of("Hello"), null);
        assertDraftBack("Notes are disabled.");
    }

    /**
     * After the tick, a refused draft shows its reason, opens no menu and is still the draft in
     * hand.
     */
    private void assertDraftBack(String message) {
        server.tick();
        assertEquals(message, told());
        assertNull(player.getOpenInventory());
        assertEquals("Note draft", heldName());
    }

    @Test
    void theButtonsGiveTheAnonymousOrTheNamedNote() {
        saveDraft("Hello there");
        // The button click is cancelled and closes the menu.
        assertTrue(player.click(3).isCancelled());
        assertNull(player.getOpenInventory());
        assertEquals("Anonymous note created.", told());
        assertEquals("Anonymous note", heldName());
        assertEquals(List.of("Right-click to read", "Author hidden"), plain(held().getItemMeta().getLore()));

        writeNote("Hello there", 5);
        assertEquals("Note created with your name.", told());
        assertEquals("Note", heldName());
        assertEquals(List.of("Right-click to read", "Author: Alex"), plain(held().getItemMeta().getLore()));
    }

    @Test
    void closingGivesTheNamedNoteWhileOtherClicksAndQuittingChangeNothing() {
        saveDraft("Hello");
        // Closing the menu without a choice gives the named note.
        player.closeInventory();
        assertEquals("Note", heldName());

        saveDraft("Hello");
        // Clicks on slots other than the two buttons are cancelled and leave the menu open.
        assertTrue(player.click(12).isCancelled());
        assertTrue(player.click(0).isCancelled());
        assertTrue(player.getOpenInventory() != null);
        // Quitting drops the choice, so no note is made and the draft stays a writable book.
        player.quit();
        assertEquals(Material.WRITABLE_BOOK, held().getType());
    }

    @Test
    void readingOpensTheTextUnderTheVisibleAuthorGivenThePermission() {
        writeNote("Meet me at the oak", 3);
        // The note opens as a book showing the visible author, not the real one.
        assertTrue(player.rightClick().isCancelled());
        BookMeta book = (BookMeta) player.getOpenBook().getItemMeta();
        assertEquals("Note", book.getTitle());
        assertEquals("Anonymous", book.getAuthor());
        assertEquals(List.of("Meet me at the oak"), book.getPages());

        player.permissions.put("anonnotes.note.read", false);
        writeNote("Secret", 3);
        // Without note.read the new note does not open, and the open book still shows the earlier
        // text.
        player.rightClick();
        assertEquals(List.of("Meet me at the oak"), ((BookMeta) player.getOpenBook().getItemMeta()).getPages());
        assertEquals("You don't have permission.", told());
    }
}
