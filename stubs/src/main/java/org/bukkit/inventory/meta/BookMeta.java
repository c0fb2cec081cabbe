// Stand-in for the Bukkit API, written for this project.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean hasTitle();

    String getTitle();

    boolean setTitle(String title);

    String getAuthor();

    void setAuthor(String author);

    List<String> getPages();

    void setPages(List<String> pages);

    @Override
    BookMeta clone();
}
