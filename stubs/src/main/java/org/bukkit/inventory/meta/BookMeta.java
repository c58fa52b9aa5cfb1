// Stand-in for Bukkit's BookMeta: title, author and pages of a book.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Bukkit's BookMeta is an interface obtained from an item; this stub is a plain class that anyone
 * can construct.
 */
public class BookMeta {
    private String title;
    private String author;
    private List<String> pages = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<String> getPages() {
        return pages;
    }

    public void setPages(List<String> pages) {
        this.pages = new ArrayList<String>(pages);
    }
}
