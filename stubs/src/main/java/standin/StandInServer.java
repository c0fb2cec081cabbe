// Stand-in for the Spigot server, written for this project: runs a plug-in's events, commands and tasks.
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private record Task(Plugin plugin, long due, Runnable runnable) implements BukkitTask {
    }

    // The server console, which keeps what it is sent.
    public static final class Console implements CommandSender {
        public final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Always true here; Bukkit's console is an operator, so a permission defaulting to
            // false still fails it.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    // The world, which keeps the items dropped into it.
    public static final class StandInWorld implements World {
        public final List<Item> dropped = new ArrayList<>();

        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            ItemStack stack = item.clone();
            Item drop = () -> stack;
            dropped.add(drop);
            return drop;
        }
    }

    private final File folder;
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    public final StandInWorld world = new StandInWorld();
    public final Console console = new Console();
    private long currentTick;

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    // Reads plugin.yml, creates its main class and gives it the data folder plugins/<name>.
    public JavaPlugin loadPlugin(File jarOrClassesDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesDir.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        section(description, "commands").keySet().forEach(command -> commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command)));
        section(description, "permissions").forEach((permission, settings) -> permissionDefaults.put(permission, ((Map<?, ?>) settings).get("default")));
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    // A disabled plug-in's listeners and tasks go with it.
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; Bukkit also takes non-public declared ones and
        // refuses a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing((Handler handler) -> handler.settings().priority()));
    }

    // Runs the handlers for the event by priority; those that ignore cancelled events skip a cancelled one.
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : List.copyOf(handlers)) {
            boolean skip = handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled();
            if (!skip && handler.method().getParameterTypes()[0].isInstance(event)) {
                // A handler's exception stops dispatch and reaches the caller here; Bukkit logs it
                // and runs the remaining handlers.
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception);
                }
            }
        }
        return event;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // No enabled check here; Bukkit's scheduler throws when a disabled plug-in schedules a
        // task.
        Task scheduled = new Task(plugin, currentTick + Math.max(1, delay), task);
        tasks.add(scheduled);
        return scheduled;
    }

    // One server tick: the tasks that are due run, in the order they were scheduled.
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.due() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.runnable().run());
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // A command line without the slash, for example "anonnotes check".
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        // An unknown command only returns false here; the Spigot server also tells the sender it
        // is unknown.
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // Completions of the last word of a partly typed command line.
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted here; Bukkit throws unless the size is a multiple of 9.
        return new StandInInventory(size, title);
    }

    // A permission nobody granted or denied has its plugin.yml default; an undeclared one is for operators.
    boolean permissionDefault(String permission, boolean op) {
        // Only these spellings are read; Bukkit also takes notop or !op, which here fall to the
        // operator default.
        return switch (String.valueOf(permissionDefaults.getOrDefault(permission, "op"))) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> section(YamlConfiguration description, String path) {
        return description.get(path) instanceof Map<?, ?> section ? (Map<String, ?>) section : Map.of();
    }
}
