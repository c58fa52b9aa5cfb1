// Stand-in for Bukkit's Material: the book materials that Bookshop uses.
package org.bukkit;

public enum Material {
    BOOK, BOOK_AND_QUILL, WRITTEN_BOOK
}
