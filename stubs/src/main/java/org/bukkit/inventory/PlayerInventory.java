// Stand-in for Bukkit's PlayerInventory: a list of items, filled from any thread.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerInventory {
    private final List<ItemStack> contents = new CopyOnWriteArrayList<ItemStack>();

    public void addItem(ItemStack... items) {
        contents.addAll(Arrays.asList(items));
    }

    public ItemStack[] getContents() {
        return contents.toArray(new ItemStack[0]);
    }
}
