// Stand-in for the Spigot server, written for this project: the meta of a book and quill or a written book.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.BookMeta;

public final class StandInBookMeta extends StandInItemMeta implements BookMeta {
    private String title;
    private String author;
    private List<String> pages = new ArrayList<>();

    @Override
    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean setTitle(String title) {
        // Any length is accepted here; Bukkit documents a 32-character limit for book titles.
        this.title = title;
        return true;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public List<String> getPages() {
        return List.copyOf(pages);
    }

    @Override
    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>(pages);
    }

    @Override
    public StandInBookMeta clone() {
        StandInBookMeta copy = (StandInBookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }
}
