/*
 * Lets players turn plain paper into short notes and signed books into items whose shown author is
 * either hidden or their own name, while recording the real author so staff can look it up.
 * Right-clicking blank paper swaps it for a marked writable book, and the book-edit handler turns
 * that draft's text into a note; signing an ordinary book goes through the same choice step. Both
 * paths store a PendingChoice per player, open a two-button menu on the next tick, and apply one
 * prebuilt item when a button is clicked or the menu is closed. Every visible string goes through
 * the language lookup and '&' color translation, and config and language are reloaded by the
 * reload subcommand.
 */
package dev.galrazo.anonnotes;

import org.bstats.bukkit.Metrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One class is the plugin, the event listener, and the executor and tab completer for the single
 * admin command, so all handlers share the keys, settings and pending-choice map below.
 */
public final class AnonNotesPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private static final String PRIVACY_ANONYMOUS = "anonymous";
    private static final String PRIVACY_NAMED = "named";

    /**
     * Slots in the 9-slot choice menu; the click handler compares raw slots against these, so they
     * must stay below 9 to be in the top inventory.
     */
    private static final int ANONYMOUS_BUTTON_SLOT = 3;
    private static final int NAMED_BUTTON_SLOT = 5;
    /**
     * One limit serves three purposes: rejecting drafts that are too long, the number shown in the
     * max-length message, and truncating text when a note is opened for reading.
     */
    private static final int NOTE_MAX_LENGTH = 266;
    private static final int BSTATS_PLUGIN_ID = 32610;
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String ENGLISH_LANGUAGE = "en";
    private static final String RUSSIAN_LANGUAGE = "ru";

    /**
     * At most one outstanding choice per player; a second signing or draft before the first is
     * resolved replaces the earlier entry. Entries leave the map on click, close, quit or disable.
     */
    private final Map<UUID, PendingChoice> pendingChoices = new HashMap<>();

    /**
     * Keys for the item persistent data. Notes keep the text, shown author, privacy and real
     * author; books keep real author and privacy; the draft key marks writable books created by
     * this plugin. They are set in onEnable, so handlers must not run before it.
     */
    private NamespacedKey noteTextKey;
    private NamespacedKey noteAuthorKey;
    private NamespacedKey notePrivacyKey;
    private NamespacedKey noteRealAuthorKey;
    private NamespacedKey bookRealAuthorKey;
    private NamespacedKey bookPrivacyKey;
    private NamespacedKey noteDraftKey;

    private boolean notesEnabled;
    private boolean booksEnabled;
    /**
     * Cached from config by loadSettings, so config edits only take effect after onEnable or the
     * reload subcommand.
     */
    private boolean showMaxLengthMessage;
    private File languageFile;
    private FileConfiguration languageConfig;
    private String activeLanguage = DEFAULT_LANGUAGE;

    @Override
    public void onEnable() {
        // Default files are written before anything reads them, and the keys are built before the
        // listeners that depend on them are registered at the end.
        saveDefaultConfig();
        saveDefaultLanguage();

        noteTextKey = pluginKey("anonymous_note_text");
        noteAuthorKey = pluginKey("anonymous_note_author");
        notePrivacyKey = pluginKey("anonymous_note_privacy");
        noteRealAuthorKey = pluginKey("anonymous_note_real_author");
        bookRealAuthorKey = pluginKey("anonymous_book_real_author");
        bookPrivacyKey = pluginKey("anonymous_book_privacy");
        noteDraftKey = pluginKey("anonymous_note_draft");

        // Cleanup runs before loadSettings so that removed paths are gone from the saved file
        // before the remaining settings are read and filled in.
        cleanupOldConfigKeys();
        loadSettings();
        loadLanguage();
        // Any failure from the metrics library, including linkage errors, is caught as Throwable
        // so a metrics problem only logs a warning and the plugin still enables.
        try {
            new Metrics(this, BSTATS_PLUGIN_ID);
        } catch (Throwable throwable) {
            getLogger().warning("bStats failed to start, continuing without metrics: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }

        getServer().getPluginManager().registerEvents(this, this);
        registerCommand("anonnotes");
    }

    @Override
    public void onDisable() {
        // Pending choices are dropped without applying either item, so nothing is given or
        // replaced for a menu that was still open.
        pendingChoices.clear();
    }

    private void registerCommand(String name) {
        PluginCommand command = getCommand(name);
        // getCommand returns null when the name is not declared in plugin.yml; the plugin then
        // runs without the command rather than failing.
        if (command == null) {
            getLogger().warning("Command is missing from plugin.yml: " + name);
            return;
        }

        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    private NamespacedKey pluginKey(String key) {
        return new NamespacedKey(this, key);
    }

    private void cleanupOldConfigKeys() {
        // Setting each path to null removes it from the loaded config, and saveConfig writes the
        // file afterwards; this runs on every enable and reload, including when nothing was
        // present.
        List.of(
                "book.message-on-sign",
                "book.ask-on-edit",
                "book.draft-lore-anonymous",
                "book.draft-lore-named",
                "book.author",
                "book.ask-on-sign",
                "book.default-title",
                "note.open-as-book",
                "note.book-title",
                "note.book-page-length",
                "note.draft-display-name",
                "note.edit-existing-with-sneak",
                "note.require-paper",
                "note.right-click-write",
                "note.max-length",
                "note.display-name",
                "note.display-name-anonymous",
                "note.display-name-named",
                "note.lore",
                "note.lore-anonymous",
                "note.lore-named",
                "choice.title",
                "choice.anonymous-name",
                "choice.anonymous-lore",
                "choice.named-name",
                "choice.named-lore",
                "choice",
                "messages"
        ).forEach(path -> getConfig().set(path, null));
        saveConfig();
    }

    private void loadSettings() {
        // Both flags default to true when the keys are missing.
        notesEnabled = getConfig().getBoolean("note.enabled", true);
        booksEnabled = getConfig().getBoolean("book.enabled", true);

        // Missing keys are written with their defaults and the file is saved only when at least
        // one change was made. For example, a config lacking note.show-max-length-message gains it
        // as true and is saved once.
        boolean changed = false;
        if (!getConfig().isSet("book.enabled")) {
            getConfig().set("book.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("note.show-max-length-message")) {
            getConfig().set("note.show-max-length-message", true);
            changed = true;
        }
        if (getConfig().isSet("note.max-length")) {
            getConfig().set("note.max-length", null);
            changed = true;
        }
        if (changed) {
            saveConfig();
        }
        // Read after the possible write above, so a freshly added key yields true.
        showMaxLengthMessage = getConfig().getBoolean("note.show-max-length-message", true);
    }

    private void saveDefaultLanguage() {
        languageFile = new File(getDataFolder(), "language.yml");
        if (!languageFile.exists()) {
            saveResource("language.yml", false);
        }
    }

    /**
     * Handles a reload where the file was deleted since startup by recreating it from the bundled
     * resource before loading.
     */
    private void loadLanguage() {
        if (languageFile == null) {
            languageFile = new File(getDataFolder(), "language.yml");
        }
        if (!languageFile.exists()) {
            saveResource("language.yml", false);
        }

        languageConfig = YamlConfiguration.loadConfiguration(languageFile);
        // Keys present in the bundled language.yml but missing on disk are copied into the loaded
        // config and saved back, so new message keys appear in an existing file. A failed save
        // only logs a warning; the in-memory defaults still apply.
        try (InputStream resource = getResource("language.yml")) {
            if (resource != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));
                languageConfig.setDefaults(defaults);
                languageConfig.options().copyDefaults(true);
                languageConfig.save(languageFile);
            }
        } catch (IOException e) {
            getLogger().warning("Could not update language.yml defaults: " + e.getMessage());
        }

        // The main config's language wins over the one in language.yml, and both fall back to
        // English; the value is lowercased, so "RU" selects ru, while anything other than en or ru
        // logs a warning and uses en.
        String language = getConfig().getString("language", languageConfig.getString("language", DEFAULT_LANGUAGE)).toLowerCase(Locale.ROOT);
        if (ENGLISH_LANGUAGE.equals(language) || RUSSIAN_LANGUAGE.equals(language)) {
            activeLanguage = language;
            return;
        }

        getLogger().warning("Unknown language '" + language + "', using " + DEFAULT_LANGUAGE + ".");
        activeLanguage = DEFAULT_LANGUAGE;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        // Drafts are checked first and against the previous meta, the book as it was before this
        // edit, so a draft is routed to note handling even when notes or books are disabled, and
        // its edit is never saved as an ordinary book.
        if (isNoteDraft(event.getPreviousBookMeta())) {
            handleNoteDraftDone(event, player);
            return;
        }

        // Ordinary book edits are handled only when signing; saving without signing passes through
        // unchanged.
        if (!booksEnabled || !player.hasPermission("anonnotes.book.use") || !event.isSigning()) {
            return;
        }

        // Cancelling keeps the writable book in its slot; the signed result is prebuilt and only
        // placed there once the player picks a variant.
        event.setCancelled(true);
        PendingChoice choice = createBookChoice(event, player);
        openChoiceNextTick(player, choice, "choice-book");
    }

    private void handleNoteDraftDone(PlayerEditBookEvent event, Player player) {
        // The edit is always cancelled, so the draft's pages are never saved by the game; every
        // branch below either rebuilds the draft, returns paper, or defers to the choice menu.
        event.setCancelled(true);

        if (!notesEnabled) {
            sendMessage(player, "note-disabled");
            // The draft is rebuilt with the new pages so the typed text is not lost when the note
            // cannot be made.
            restoreDraftBook(player, event.getSlot(), event.getNewBookMeta().getPages());
            return;
        }

        if (!player.hasPermission("anonnotes.note.create")) {
            sendMessage(player, "no-permission");
            restoreDraftBook(player, event.getSlot(), event.getNewBookMeta().getPages());
            return;
        }

        // Pages are joined with a blank line, so the limit applies to the joined text. For
        // example, pages "abc" and "de" become "abc\n\nde", 7 characters.
        String text = pagesToText(event.getNewBookMeta().getPages());
        if (text.isBlank()) {
            // A blank draft gives back one plain sheet of paper, the same item that started it.
            setPlayerItem(player, event.getSlot(), new ItemStack(Material.PAPER));
            sendMessage(player, "note-empty");
            return;
        }

        // With the limit of 266, a 267-character text is rejected with length 267 and limit 266
        // filled into the message, and the draft is restored for editing.
        if (text.length() > NOTE_MAX_LENGTH) {
            restoreDraftBook(player, event.getSlot(), event.getNewBookMeta().getPages());
            sendMessage(player, "note-too-long", Map.of("length", String.valueOf(text.length()), "limit", String.valueOf(NOTE_MAX_LENGTH)));
            return;
        }

        // Both variants are built now from the same text and player name, so the menu only has to
        // pick one of them.
        PendingChoice choice = new PendingChoice(
                event.getSlot(),
                createNoteItem(text, true, player.getName()),
                createNoteItem(text, false, player.getName()),
                "note-created-anonymous",
                "note-created-named"
        );
        openChoiceNextTick(player, choice, "choice-note");
    }

    /**
     * Runs even for already cancelled events because right-clicks on air are delivered cancelled
     * by Bukkit; HIGHEST priority lets this handler have the last say on denying the vanilla use.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onNoteInteract(PlayerInteractEvent event) {
        // Only the main hand is handled, so an off-hand item does not open or start a note in
        // parallel with the main hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Finished notes are recognised by the stored text and checked before blank paper, since
        // notes are paper too.
        String noteText = getNoteText(item);
        if (noteText != null) {
            blockVanillaInteraction(event);
            readNote(player, item, noteText);
            return;
        }

        // Only paper with no item meta starts a draft, so renamed or otherwise modified paper
        // keeps its vanilla behavior.
        if (isPlainPaper(item)) {
            blockVanillaInteraction(event);
            startNoteDraft(player, Collections.emptyList());
            return;
        }

    }

    /**
     * Both the block use and the item use are denied as well as cancelling, so neither the clicked
     * block nor the held item reacts to the click.
     */
    private void blockVanillaInteraction(PlayerInteractEvent event) {
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        event.setCancelled(true);
    }

    /**
     * The menu is recognised only by its colored title; any inventory with the same title text is
     * treated as the choice menu.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChoiceClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!isChoiceInventory(event.getView().getTitle())) {
            return;
        }

        // Every click in the menu is cancelled, including clicks in the player's own inventory
        // below it, so the buttons cannot be taken out.
        event.setCancelled(true);

        // Raw slots 0 to 8 are the menu itself; a click on slot 3 of the player's own inventory
        // has a raw slot of 9 or more and is ignored.
        int slot = event.getRawSlot();
        if (slot != ANONYMOUS_BUTTON_SLOT && slot != NAMED_BUTTON_SLOT) {
            return;
        }

        // The entry is removed before closing the inventory, so the close handler that fires
        // afterwards finds nothing and does not apply a second item.
        PendingChoice choice = pendingChoices.remove(player.getUniqueId());
        if (choice == null) {
            player.closeInventory();
            return;
        }

        applyChoice(player, choice, slot == ANONYMOUS_BUTTON_SLOT);
        player.closeInventory();
    }

    @EventHandler
    public void onChoiceClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!isChoiceInventory(event.getView().getTitle())) {
            return;
        }

        PendingChoice choice = pendingChoices.remove(player.getUniqueId());
        if (choice == null) {
            return;
        }

        // Closing without clicking applies the named variant. This also covers closing by escape
        // after the menu opened.
        applyChoice(player, choice, false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Discards the choice of a player who leaves so the map holds no entries for absent
        // players.
        pendingChoices.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().toLowerCase(Locale.ROOT).equals("anonnotes")) {
            return handleAdminCommand(sender, args);
        }

        // Returning false for any other command lets Bukkit show that command's usage from
        // plugin.yml.
        return false;
    }

    private boolean handleAdminCommand(CommandSender sender, String[] args) {
        // The reload subcommand needs anonnotes.reload and rereads the config, cleans old keys,
        // reloads settings and then language, in the same order as onEnable.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("anonnotes.reload")) {
                sendMessage(sender, "no-permission");
                return true;
            }

            reloadConfig();
            cleanupOldConfigKeys();
            loadSettings();
            loadLanguage();
            sendMessage(sender, "plugin-reloaded");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("check")) {
            return handleCheckCommand(sender);
        }

        // Any other argument, or none, shows the usage text; this path checks no permission.
        sendMessage(sender, "usage-admin");
        return true;
    }

    private boolean handleCheckCommand(CommandSender sender) {
        // Either anonnotes.admin or anonnotes.check is enough.
        if (!sender.hasPermission("anonnotes.admin") && !sender.hasPermission("anonnotes.check")) {
            sendMessage(sender, "no-permission");
            return true;
        }

        // The console has no hand to inspect, so check replies with an error for non-players.
        if (!(sender instanceof Player player)) {
            sendChatMessage(sender, "check-player-only");
            return true;
        }

        checkHeldItem(player);
        return true;
    }

    private void checkHeldItem(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // Air and items without meta cannot carry the plugin's data, so both report that no item
        // is held.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            sendChatMessage(player, "check-no-item");
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            sendChatMessage(player, "check-no-item");
            return;
        }

        PersistentDataContainer data = meta.getPersistentDataContainer();
        // Notes are identified by the stored text on paper. When no real author was stored and the
        // note is named, the visible author is used instead, since for named notes the two are the
        // same name; anonymous notes without a real author fall through to the no-tracked-author
        // reply.
        if (item.getType() == Material.PAPER && data.has(noteTextKey, PersistentDataType.STRING)) {
            String privacy = normalizePrivacy(data.get(notePrivacyKey, PersistentDataType.STRING));
            String author = data.get(noteRealAuthorKey, PersistentDataType.STRING);
            if (isBlank(author) && PRIVACY_NAMED.equals(privacy)) {
                author = data.get(noteAuthorKey, PersistentDataType.STRING);
            }
            sendCheckedAuthor(player, "check-note-result", author, privacy);
            return;
        }

        // Any written book is accepted here; a book signed without this plugin has no stored
        // author and gets the no-tracked-author reply.
        if (item.getType() == Material.WRITTEN_BOOK && meta instanceof BookMeta) {
            String privacy = normalizePrivacy(data.get(bookPrivacyKey, PersistentDataType.STRING));
            String author = data.get(bookRealAuthorKey, PersistentDataType.STRING);
            sendCheckedAuthor(player, "check-book-result", author, privacy);
            return;
        }

        sendChatMessage(player, "check-not-supported");
    }

    private void sendCheckedAuthor(CommandSender sender, String messageKey, String author, String privacy) {
        // A missing or blank author always gives the same reply, whatever the stored privacy.
        if (isBlank(author)) {
            sendChatMessage(sender, "check-no-tracked-author");
            return;
        }

        sendChatMessage(sender, messageKey, Map.of("author", author, "privacy", readablePrivacy(privacy)));
    }

    /**
     * Matches case-insensitively and maps null or any other value to "unknown", so readablePrivacy
     * always receives one of three values.
     */
    private String normalizePrivacy(String privacy) {
        if (PRIVACY_ANONYMOUS.equalsIgnoreCase(privacy)) {
            return PRIVACY_ANONYMOUS;
        }
        if (PRIVACY_NAMED.equalsIgnoreCase(privacy)) {
            return PRIVACY_NAMED;
        }
        return "unknown";
    }

    private String readablePrivacy(String privacy) {
        return switch (privacy) {
            case PRIVACY_ANONYMOUS -> text("check-privacy-anonymous");
            case PRIVACY_NAMED -> text("check-privacy-named");
            default -> text("check-privacy-unknown");
        };
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Both checks run before the held paper is replaced, so a denied player keeps the paper.
     */
    private void startNoteDraft(Player player, List<String> copiedPages) {
        if (!notesEnabled) {
            sendMessage(player, "note-disabled");
            return;
        }

        if (!player.hasPermission("anonnotes.note.create")) {
            sendMessage(player, "no-permission");
            return;
        }

        // Only one sheet is consumed from the held stack; the draft book takes its place.
        replaceOneMainHandItem(player, createNoteDraftBook(copiedPages));
        player.updateInventory();
        sendMaxLengthMessage(player);

        // The editor is opened two ticks later, after the replaced item has reached the client. If
        // openBook rejects the held item with IllegalArgumentException, the player is told to open
        // the editor themselves.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                player.updateInventory();
                player.openBook(player.getInventory().getItemInMainHand());
            } catch (IllegalArgumentException exception) {
                sendMessage(player, "note-open-editor-manual");
            }
        }, 2L);
    }

    private void sendMaxLengthMessage(Player player) {
        if (showMaxLengthMessage) {
            player.sendMessage(color(text("note-max-length", Map.of("limit", String.valueOf(NOTE_MAX_LENGTH)))));
        }
    }

    /**
     * Replaces exactly one item of the main-hand stack. For example, a stack of 5 paper becomes
     * the draft book in hand, and a copy with amount 4 is added to the inventory or dropped where
     * it does not fit.
     */
    private void replaceOneMainHandItem(Player player, ItemStack newItem) {
        PlayerInventory inventory = player.getInventory();
        ItemStack oldItem = inventory.getItemInMainHand();

        if (oldItem == null || oldItem.getType().isAir() || oldItem.getAmount() <= 1) {
            inventory.setItemInMainHand(newItem);
            return;
        }

        ItemStack rest = oldItem.clone();
        rest.setAmount(oldItem.getAmount() - 1);
        inventory.setItemInMainHand(newItem);
        addOrDrop(player, rest);
    }

    private void readNote(Player player, ItemStack item, String noteText) {
        if (!notesEnabled) {
            sendMessage(player, "note-disabled");
            return;
        }

        if (!player.hasPermission("anonnotes.note.read")) {
            sendMessage(player, "no-permission");
            return;
        }

        // The author shown is the visible one stored on the note, so anonymous notes show the
        // anonymous label, not the real name.
        openReadOnlyNote(player, noteText, getNoteAuthor(item));
    }

    private PendingChoice createBookChoice(PlayerEditBookEvent event, Player player) {
        BookMeta meta = event.getNewBookMeta();
        ItemStack anonymous = createBookResult(meta, true, player.getName());
        ItemStack named = createBookResult(meta, false, player.getName());
        return new PendingChoice(event.getSlot(), anonymous, named, "book-anonymized", "book-saved-named");
    }

    /**
     * Starts from a clone of the signed meta so pages and any title are kept, then replaces only
     * the author. The real author and privacy are stored in both variants, which is what the check
     * subcommand reads later.
     */
    private ItemStack createBookResult(BookMeta source, boolean anonymous, String realAuthor) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = source.clone();

        String visibleAuthor = anonymous ? anonymousAuthor() : realAuthor;
        meta.setAuthor(visibleAuthor);
        // A book signed with no title gets the localized default title.
        if (!meta.hasTitle()) {
            meta.setTitle(text("book-default-title"));
        }

        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(bookRealAuthorKey, PersistentDataType.STRING, realAuthor);
        data.set(bookPrivacyKey, PersistentDataType.STRING, anonymous ? PRIVACY_ANONYMOUS : PRIVACY_NAMED);

        book.setItemMeta(meta);
        return book;
    }

    private ItemStack createNoteDraftBook(List<String> pages) {
        ItemStack book = new ItemStack(Material.WRITABLE_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) {
            return book;
        }

        meta.setDisplayName(color(text("note-draft-display-name")));
        // An empty or null page list is replaced with a single empty page, so a new draft opens
        // with one blank page.
        List<String> draftPages = pages == null || pages.isEmpty() ? List.of("") : pages;
        meta.setPages(draftPages);
        // Only the presence of this key is checked by isNoteDraft; the stored value is not read.
        meta.getPersistentDataContainer().set(noteDraftKey, PersistentDataType.BYTE, (byte) 1);
        book.setItemMeta(meta);
        return book;
    }

    private void restoreDraftBook(Player player, int slot, List<String> pages) {
        setPlayerItem(player, slot, createNoteDraftBook(pages));
        player.updateInventory();
    }

    /**
     * The visible author is resolved now, so an anonymous note keeps the anonymous label of the
     * language active when it was made. The text, both authors and the privacy are stored in
     * persistent data, while the display name and lore are shown only.
     */
    private ItemStack createNoteItem(String text, boolean anonymous, String realAuthor) {
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta = paper.getItemMeta();
        if (meta == null) {
            return paper;
        }

        String visibleAuthor = anonymous ? anonymousAuthor() : realAuthor;

        meta.setDisplayName(color(text(anonymous ? "note-display-anonymous" : "note-display-named")));
        meta.setLore(createNoteLore(anonymous, visibleAuthor));

        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(noteTextKey, PersistentDataType.STRING, text);
        data.set(noteAuthorKey, PersistentDataType.STRING, visibleAuthor);
        data.set(notePrivacyKey, PersistentDataType.STRING, anonymous ? PRIVACY_ANONYMOUS : PRIVACY_NAMED);
        data.set(noteRealAuthorKey, PersistentDataType.STRING, realAuthor);

        paper.setItemMeta(meta);
        return paper;
    }

    private List<String> createNoteLore(boolean anonymous, String author) {
        List<String> lore = new ArrayList<>();
        lore.add(color(text("note-lore-read")));
        lore.add(color(anonymous ? text("note-lore-author-hidden") : text("note-lore-author", Map.of("author", author))));
        return lore;
    }

    /**
     * Reading builds a temporary written book that is opened and never placed in the inventory, so
     * the note item itself is left unchanged.
     */
    private void openReadOnlyNote(Player player, String text, String author) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) {
            return;
        }

        meta.setTitle(text("note-read-title"));
        meta.setAuthor(author);
        meta.setPages(List.of(limitToSinglePage(text)));
        book.setItemMeta(meta);
        player.openBook(book);
    }

    /**
     * Longer text is cut to 263 characters and "..." is appended, so a 300-character text yields
     * at most 266 characters; text already within the limit is only trimmed.
     */
    private String limitToSinglePage(String text) {
        String clean = normalizeNewlines(text).trim();
        if (clean.length() <= NOTE_MAX_LENGTH) {
            return clean;
        }
        return clean.substring(0, Math.max(0, NOTE_MAX_LENGTH - 3)).trim() + "...";
    }

    /**
     * The entry is stored at once and the menu opens on the next tick, outside the handler of the
     * event that started the choice. The opening message is sent after the menu opens.
     */
    private void openChoiceNextTick(Player player, PendingChoice choice, String openMessageKey) {
        pendingChoices.put(player.getUniqueId(), choice);

        Bukkit.getScheduler().runTask(this, () -> {
            Inventory inventory = Bukkit.createInventory(player, 9, choiceTitle());
            inventory.setItem(ANONYMOUS_BUTTON_SLOT, createChoiceButton(true));
            inventory.setItem(NAMED_BUTTON_SLOT, createChoiceButton(false));
            player.openInventory(inventory);
            sendMessage(player, openMessageKey);
        });
    }

    /**
     * Lime dye marks the anonymous button and a name tag the named one; the click handler tells
     * them apart by slot, not by material.
     */
    private ItemStack createChoiceButton(boolean anonymous) {
        ItemStack button = new ItemStack(anonymous ? Material.LIME_DYE : Material.NAME_TAG);
        ItemMeta meta = button.getItemMeta();
        if (meta == null) {
            return button;
        }

        meta.setDisplayName(color(text(anonymous ? "choice-button-anonymous" : "choice-button-named")));
        meta.setLore(List.of(color(text(anonymous ? "choice-button-anonymous-lore" : "choice-button-named-lore"))));
        button.setItemMeta(meta);
        return button;
    }

    /**
     * A clone is placed so the prebuilt item in the record is never put into the inventory itself.
     * It goes into the slot recorded from the edit event, replacing whatever is there now.
     */
    private void applyChoice(Player player, PendingChoice choice, boolean anonymous) {
        ItemStack result = anonymous ? choice.anonymousItem().clone() : choice.namedItem().clone();
        setPlayerItem(player, choice.slot(), result);
        player.updateInventory();
        sendMessage(player, anonymous ? choice.anonymousMessageKey() : choice.namedMessageKey());
    }

    private boolean isPlainPaper(ItemStack item) {
        return item != null
                && item.getType() == Material.PAPER
                && !item.hasItemMeta();
    }

    private boolean isNoteDraft(BookMeta meta) {
        if (meta == null) {
            return false;
        }
        return meta.getPersistentDataContainer().has(noteDraftKey, PersistentDataType.BYTE);
    }

    /**
     * Returns null for anything that is not plugin-made paper, which is how callers tell notes
     * from other items.
     */
    private String getNoteText(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(noteTextKey, PersistentDataType.STRING);
    }

    /**
     * A note without a stored visible author, or with a blank one, is shown as anonymous.
     */
    private String getNoteAuthor(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return anonymousAuthor();
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return anonymousAuthor();
        }

        String author = meta.getPersistentDataContainer().get(noteAuthorKey, PersistentDataType.STRING);
        return author == null || author.isBlank() ? anonymousAuthor() : author;
    }

    /**
     * The slot comes from the edit event, which gives -1 for the off hand. If setItem rejects it,
     * the result goes to the inventory or the ground instead of being lost.
     */
    private void setPlayerItem(Player player, int slot, ItemStack item) {
        try {
            if (slot == -1) {
                player.getInventory().setItemInOffHand(item);
            } else {
                player.getInventory().setItem(slot, item);
            }
        } catch (RuntimeException exception) {
            addOrDrop(player, item);
        }
    }

    /**
     * addItem returns the part that did not fit, keyed by index; each leftover stack is dropped
     * naturally at the player's location.
     */
    private void addOrDrop(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }

        player.getInventory().addItem(item).values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    private List<String> splitIntoPages(String text, int maxCharsPerPage) {
        List<String> pages = new ArrayList<>();
        String rest = normalizeNewlines(text).trim();

        while (rest.length() > maxCharsPerPage && pages.size() < 99) {
            int splitAt = rest.lastIndexOf(' ', maxCharsPerPage);
            int newlineAt = rest.lastIndexOf('\n', maxCharsPerPage);
            splitAt = Math.max(splitAt, newlineAt);
            if (splitAt < maxCharsPerPage / 2) {
                splitAt = maxCharsPerPage;
            }

            pages.add(rest.substring(0, splitAt).trim());
            rest = rest.substring(splitAt).trim();
        }

        if (!rest.isEmpty()) {
            pages.add(rest);
        }

        if (pages.isEmpty()) {
            pages.add("");
        }

        return pages;
    }

    /**
     * Line endings are normalized per page before joining, so only the outer whitespace of the
     * whole text is trimmed and blank lines inside pages are kept.
     */
    private String pagesToText(List<String> pages) {
        return pages.stream()
                .map(this::normalizeNewlines)
                .collect(Collectors.joining("\n\n"))
                .trim();
    }

    private List<String> wrapText(String text, int width) {
        List<String> lines = new ArrayList<>();
        String rest = normalizeNewlines(text).trim();

        while (rest.length() > width) {
            int splitAt = rest.lastIndexOf(' ', width);
            int newlineAt = rest.lastIndexOf('\n', width);
            splitAt = Math.max(splitAt, newlineAt);
            if (splitAt <= 0) {
                splitAt = width;
            }

            lines.add(rest.substring(0, splitAt).trim());
            rest = rest.substring(splitAt).trim();
        }

        if (!rest.isEmpty()) {
            lines.add(rest);
        }

        return lines;
    }

    /**
     * Converts Windows "\r\n" first and then any lone '\r', so "a\r\nb\rc" becomes "a\nb\nc"; null
     * becomes an empty string.
     */
    private String normalizeNewlines(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    private String plain(String text) {
        return ChatColor.stripColor(color(text == null ? "" : text));
    }

    private String anonymousAuthor() {
        return text("author-anonymous");
    }

    private void sendMessage(CommandSender sender, String messageKey) {
        sendMessage(sender, messageKey, Collections.emptyMap());
    }

    /**
     * Players get the message in the action bar, while other senders such as the console get it in
     * chat with a short prefix.
     */
    private void sendMessage(CommandSender sender, String messageKey, Map<String, String> values) {
        String message = text(messageKey, values);
        String colored = color(message);
        if (sender instanceof Player player) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(colored));
            return;
        }

        sender.sendMessage(color("&8[&fAnon&8] &r" + message));
    }

    private void sendChatMessage(CommandSender sender, String messageKey) {
        sendChatMessage(sender, messageKey, Collections.emptyMap());
    }

    /**
     * Chat, not the action bar, is used for check results so they stay readable in the chat
     * history.
     */
    private void sendChatMessage(CommandSender sender, String messageKey, Map<String, String> values) {
        sender.sendMessage(color(text(messageKey, values)));
    }

    private String text(String messageKey) {
        return text(messageKey, Collections.emptyMap());
    }

    /**
     * Each "{key}" placeholder is replaced with its value by plain text replacement. For example,
     * "{limit}" with limit 266 becomes "266"; placeholders without a value stay as written.
     */
    private String text(String messageKey, Map<String, String> values) {
        String message = languageText(messageKey);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }

    /**
     * Lookup order is the active language, then the default language, then English, then the
     * built-in defaults, and finally the key itself.
     */
    private String languageText(String messageKey) {
        if (languageConfig != null) {
            String message = languageConfig.getString(activeLanguage + "." + messageKey);
            if (message != null) {
                return message;
            }

            message = languageConfig.getString(DEFAULT_LANGUAGE + "." + messageKey);
            if (message != null) {
                return message;
            }

            message = languageConfig.getString(ENGLISH_LANGUAGE + "." + messageKey);
            if (message != null) {
                return message;
            }
        }

        return defaultMessage(messageKey);
    }

    /**
     * Built-in texts used when no language.yml entry exists; an unknown key is returned as-is so
     * missing messages show their key instead of nothing.
     */
    private String defaultMessage(String messageKey) {
        return switch (messageKey) {
            case "no-permission" -> "&cНет прав.";
            case "plugin-reloaded" -> "&aКонфиг перезагружен.";
            case "usage-admin" -> "&eИспользование: /anonnotes reload|check";
            case "note-disabled" -> "&cЗаписки отключены.";
            case "note-open-editor-manual" -> "&eЕсли окно письма не открылось, нажми ПКМ по книге с пером в руке.";
            case "choice-note" -> "&eВыбери, будет записка анонимной или с твоим ником.";
            case "choice-book" -> "&eВыбери, будет книга анонимной или с твоим ником.";
            case "note-created-anonymous" -> "&aАнонимная записка создана.";
            case "note-created-named" -> "&aЗаписка создана с твоим ником.";
            case "note-empty" -> "&eПустая записка отменена, лист возвращён.";
            case "note-too-long" -> "&cЗаписка слишком длинная, сократи текст.";
            case "book-anonymized" -> "&aАвтор книги скрыт.";
            case "book-saved-named" -> "&aКнига сохранена с твоим ником.";
            case "note-max-length" -> "&7Максимум символов в записке: &f{limit}";
            case "author-anonymous" -> "Аноним";
            case "book-default-title" -> "Книга";
            case "note-draft-display-name" -> "&fЧерновик записки";
            case "note-display-anonymous" -> "&fАнонимная записка";
            case "note-display-named" -> "&fЗаписка";
            case "note-lore-read" -> "&7ПКМ, чтобы прочитать";
            case "note-lore-author-hidden" -> "&8Автор скрыт";
            case "note-lore-author" -> "&8Автор: &f{author}";
            case "note-read-title" -> "Записка";
            case "choice-title" -> "&0Выбор автора";
            case "choice-button-anonymous" -> "&aСделать анонимной";
            case "choice-button-anonymous-lore" -> "&7Автор будет скрыт";
            case "choice-button-named" -> "&fОставить мой ник";
            case "choice-button-named-lore" -> "&7Автором будет твой ник";
            case "check-player-only" -> "&cЭту команду может использовать только игрок.";
            case "check-no-item" -> "&eВозьми записку или книгу AnonNotes в основную руку.";
            case "check-not-supported" -> "&eЭтот предмет не является запиской или отслеживаемой книгой AnonNotes.";
            case "check-no-tracked-author" -> "&eУ этого предмета нет сохраненного настоящего автора. Возможно, он создан старой версией.";
            case "check-note-result" -> "&aСоздатель записки: &f{author} &7({privacy})";
            case "check-book-result" -> "&aСоздатель книги: &f{author} &7({privacy})";
            case "check-privacy-anonymous" -> "анонимно";
            case "check-privacy-named" -> "с ником";
            case "check-privacy-unknown" -> "неизвестно";
            default -> messageKey;
        };
    }

    /**
     * The title is rebuilt from the current language on every call, both when the menu opens and
     * when its clicks and closes are matched.
     */
    private String choiceTitle() {
        return color(text("choice-title"));
    }

    private boolean isChoiceInventory(String title) {
        return choiceTitle().equals(title);
    }

    /**
     * Translates '&' color codes; null becomes an empty string so callers can pass missing texts.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("anonnotes")) {
            return Collections.emptyList();
        }

        // Only the first argument is completed, by prefix. For example, "re" offers "reload", and
        // an empty argument offers both subcommands.
        if (args.length == 1) {
            String current = args[0].toLowerCase(Locale.ROOT);
            return List.of("reload", "check").stream().filter(option -> option.startsWith(current)).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Holds both ready-made results and their message keys until the player decides; slot is where
     * the result goes, with -1 meaning the off hand.
     */
    private record PendingChoice(
            int slot,
            ItemStack anonymousItem,
            ItemStack namedItem,
            String anonymousMessageKey,
            String namedMessageKey
    ) {
    }
}
