/*
 * Tests what enabling and restarting leave on disk. The config, language and bStats files are
 * written, stale config keys are removed, and missing settings and texts are restored. Disabling
 * the plug-in forgets a pending author choice.
 */
package dev.galrazo.anonnotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class EnableTest extends PluginTest {
    @Test
    void enableWritesItsFilesAndAnswersTheCommand() {
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("language.yml").isFile());
        assertTrue(new File(folder, "plugins/bStats/config.yml").isFile());

        assertTrue(server.dispatchCommand(server.console, "anonnotes"));
        // Console replies carry the [Anon] prefix, unlike the player's action-bar usage line.
        assertEquals(List.of("[Anon] Usage: /anonnotes reload|check"), plain(server.console.messages));
    }

    @Test
    void oldConfigKeysGoAndMissingSettingsAreFilled() throws Exception {
        restartWith("config.yml", "language: en\nmessages:\n  hello: hi\nnote:\n  max-length: 100\n");

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertFalse(config.isSet("messages"));
        assertFalse(config.isSet("note.max-length"));
        // With a default of false, these asserts pass only if the restart wrote true for the
        // missing keys.
        assertTrue(config.getBoolean("book.enabled", false));
        assertTrue(config.getBoolean("note.show-max-length-message", false));
    }

    @Test
    void missingLanguageKeysComeBackAndOwnTextsStay() throws Exception {
        // Only one English text is present, and the restart restores the other English and Russian
        // keys around it.
        restartWith("language.yml", "en:\n  note-empty: Nothing written.\n");

        YamlConfiguration language = YamlConfiguration.loadConfiguration(dataFile("language.yml"));
        assertEquals("&eUsage: /anonnotes reload|check", language.getString("en.usage-admin"));
        assertEquals("Аноним", language.getString("ru.author-anonymous"));
        saveDraft(" ");
        assertEquals("Nothing written.", told());
    }

    @Test
    void disableDropsThePendingChoice() {
        saveDraft("Hello");
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
        // Closing the menu would otherwise give a named note, but after the re-enable the draft
        // stays a writable book.
        player.closeInventory();

        assertEquals(Material.WRITABLE_BOOK, held().getType());
    }
}
