/*
 * Tests the /anonnotes command. Check reports who really made a held note or book and whether it
 * was anonymous, and it answers the items, senders and permissions it cannot serve. Reload rereads
 * the config and the language, whose texts then appear in replies. The tests also cover usage
 * replies, tab completion and how the language is chosen.
 */
package dev.galrazo.anonnotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CommandTest extends PluginTest {
    /**
     * Puts the item in the admin's main hand, runs check and returns the last chat line with
     * colour codes removed.
     */
    private String check(StandInPlayer admin, ItemStack held) {
        admin.getInventory().setItemInMainHand(held);
        server.dispatchCommand(admin, "anonnotes check");
        return last(admin.chat);
    }

    @Test
    void checkTellsTheRealAuthorOfANote() {
        // A second player checks notes that Alex wrote, so the real author comes from the item,
        // not from whoever holds it.
        StandInPlayer admin = new StandInPlayer(server, "Mod");
        admin.permissions.put("anonnotes.check", true);
        assertEquals("Note creator: Alex (anonymous)", check(admin, writeNote("Guess who", 3)));
        assertEquals("Note creator: Alex (named)", check(admin, writeNote("It was me", 5)));
    }

    @Test
    void checkAnswersWhatItCannotTell() {
        // Being op is enough here, with no permission set.
        player.op = true;
        assertEquals("Hold an AnonNotes note or book in your main hand.", check(player, null));
        assertEquals("This item is not an AnonNotes note or tracked book.", check(player, renamedPaper()));
        // A written book with plain meta carries none of the plug-in's data, so it gets the
        // no-stored-author answer.
        ItemStack untracked = new ItemStack(Material.WRITTEN_BOOK);
        untracked.setItemMeta(untracked.getItemMeta());
        assertEquals("This item has no stored real author. It may have been made by an older version.", check(player, untracked));

        server.dispatchCommand(server.console, "anonnotes check");
        assertEquals("Only a player can use this command.", last(server.console.messages));
        player.op = false;
        server.dispatchCommand(player, "anonnotes check");
        assertEquals("You don't have permission.", told());
    }

    @Test
    void reloadAppliesTheChangedLanguageAndSettings() throws Exception {
        setConfigAndReload("note.show-max-length-message", false);
        setConfigAndReload("language", "ru");
        assertEquals("[Anon] Конфиг перезагружен.", last(server.console.messages));

        player.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        // With the max-length message off, making a draft sends nothing to chat, and the draft's
        // name is in Russian.
        player.rightClick();
        assertTrue(player.chat.isEmpty());
        assertEquals("Черновик записки", heldName());
        server.dispatchCommand(player, "anonnotes reload");
        assertEquals("Нет прав.", told());
    }

    @Test
    void usageAndCompletion() {
        server.dispatchCommand(player, "anonnotes");
        server.dispatchCommand(player, "anonnotes what");
        assertEquals(List.of("Usage: /anonnotes reload|check", "Usage: /anonnotes reload|check"), plain(player.actionBar));

        // Completion offers both subcommands, matches prefixes case-insensitively and offers
        // nothing past the first argument.
        assertEquals(List.of("reload", "check"), server.tabComplete(player, "anonnotes "));
        assertEquals(List.of("reload"), server.tabComplete(player, "anonnotes RE"));
        assertEquals(List.of(), server.tabComplete(player, "anonnotes check "));
    }

    @Test
    void theLanguageComesFromConfigThenLanguageFileElseEnglish() throws Exception {
        List<String> warnings = new ArrayList<>();
        // The filter records each message and returns false, because add returns true, so records
        // are collected instead of logged.
        plugin.getLogger().setFilter(record -> !warnings.add(record.getMessage()));
        setConfigAndReload("language", "xx");
        plugin.getLogger().setFilter(null);
        assertEquals(List.of("Unknown language 'xx', using en."), warnings);
        assertEquals("[Anon] Config reloaded.", last(server.console.messages));

        // With language removed from the config, the RU in language.yml applies, even in upper
        // case.
        restartWith("language.yml", "language: RU\n");
        setConfigAndReload("language", null);
        assertEquals("[Anon] Конфиг перезагружен.", last(server.console.messages));
    }
}
