package dev.galrazo.anonnotes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** The compiled plug-in, loaded and enabled on the stand-in server as the host does, and one player. */
abstract class PluginTest {
    @TempDir
    File folder;
    StandInServer server;
    JavaPlugin plugin;
    StandInPlayer player;

    /** Also a restart: a new server on the same folder. */
    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder);
        plugin = server.loadPlugin(new File("target/classes"));
        server.enablePlugin(plugin);
        player = new StandInPlayer(server, "Alex");
    }

    File dataFile(String name) {
        return new File(folder, "plugins/AnonNotes/" + name);
    }

    void setConfigAndReload(String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set(path, value);
        config.save(dataFile("config.yml"));
        server.dispatchCommand(server.console, "anonnotes reload");
    }

    void restartWith(String file, String yaml) throws Exception {
        Files.writeString(dataFile(file).toPath(), yaml);
        startServer();
    }

    static List<String> plain(List<String> lines) {
        return lines.stream().map(ChatColor::stripColor).toList();
    }

    static String last(List<String> lines) {
        return ChatColor.stripColor(lines.get(lines.size() - 1));
    }

    /** The last action-bar line, where the plug-in tells players what happened. */
    String told() {
        return last(player.actionBar);
    }

    String heldName() {
        return ChatColor.stripColor(held().getItemMeta().getDisplayName());
    }

    static ItemStack renamedPaper() {
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta = paper.getItemMeta();
        meta.setDisplayName("Letter");
        paper.setItemMeta(meta);
        return paper;
    }

    ItemStack held() {
        return player.getInventory().getItemInMainHand();
    }

    /** Paper becomes a draft; after the editor prompt the draft is saved with these pages and the menu opens. */
    void saveDraft(String... pages) {
        player.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        player.rightClick();
        server.tick();
        server.tick();
        player.editBook(List.of(pages), null);
        server.tick();
    }

    /** The note made with the anonymous (3) or named (5) button. */
    ItemStack writeNote(String text, int button) {
        saveDraft(text);
        player.click(button);
        return held();
    }
}
