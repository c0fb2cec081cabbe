// Does the host's part on the stand-in server in stubs/: puts the plug-in jar into a plugins folder, loads and
// enables it, and lets one player write an anonymous note with the given text, read it and run /anonnotes check.
// Run: java -cp stubs/target/bukkit-stand-in-1.0.jar examples/AnonNotesExample.java target/AnonNotes-1.0.0.jar "<note text>"
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInPlayer;
import standin.StandInServer;

public class AnonNotesExample {
    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("anonnotes-server");
        Path jar = Files.createDirectories(folder.resolve("plugins")).resolve(Path.of(args[0]).getFileName());
        Files.copy(Path.of(args[0]), jar);
        StandInServer server = new StandInServer(folder.toFile());
        JavaPlugin plugin = server.loadPlugin(jar.toFile());
        server.enablePlugin(plugin);

        StandInPlayer player = new StandInPlayer(server, "Alex");
        player.permissions.put("anonnotes.check", true);
        player.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        player.rightClick();
        server.tick();
        server.tick();
        player.editBook(List.of(args[1]), null);
        server.tick();
        if (player.getOpenInventory() != null) {
            player.click(3);
            ItemMeta note = player.getInventory().getItemInMainHand().getItemMeta();
            System.out.println("Note: " + plain(note.getDisplayName()) + " " + note.getLore().stream().map(AnonNotesExample::plain).toList());
            player.rightClick();
            BookMeta book = (BookMeta) player.getOpenBook().getItemMeta();
            System.out.println("Opened book: \"" + book.getTitle() + "\" by " + book.getAuthor() + ": " + book.getPages());
        }
        server.dispatchCommand(player, "anonnotes check");

        player.actionBar.forEach(line -> System.out.println("Action bar: " + plain(line)));
        player.chat.forEach(line -> System.out.println("Chat: " + plain(line)));
        ItemStack held = player.getInventory().getItemInMainHand();
        System.out.println("In hand: " + held.getAmount() + " " + held.getType());
    }

    private static String plain(String text) {
        return ChatColor.stripColor(text);
    }
}
