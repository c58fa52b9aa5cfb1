// Stand-in for Bukkit's ItemStack: a material and its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;

public class ItemStack {
    private Material type;
    private BookMeta meta = new BookMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    /** Every material of this stand-in is a book. */
    public BookMeta getItemMeta() {
        // The meta itself; Bukkit returns a copy.
        return meta;
    }

    public boolean setItemMeta(BookMeta meta) {
        this.meta = meta;
        return true;
    }

    @Override
    public String toString() {
        return type + " " + meta.getTitle() + " by " + meta.getAuthor() + " " + meta.getPages();
    }
}
