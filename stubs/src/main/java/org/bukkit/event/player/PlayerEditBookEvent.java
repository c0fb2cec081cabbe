// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private final int slot;
    private final BookMeta previousBookMeta;
    /**
     * Fixed at construction here; Bukkit's setNewBookMeta and setSigning let a handler change what
     * is saved.
     */
    private final BookMeta newBookMeta;
    private final boolean signing;
    private boolean cancelled;

    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta, boolean signing) {
        super(who);
        this.slot = slot;
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
        this.signing = signing;
    }

    public int getSlot() {
        return slot;
    }

    public BookMeta getPreviousBookMeta() {
        return previousBookMeta.clone();
    }

    public BookMeta getNewBookMeta() {
        return newBookMeta.clone();
    }

    public boolean isSigning() {
        return signing;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
