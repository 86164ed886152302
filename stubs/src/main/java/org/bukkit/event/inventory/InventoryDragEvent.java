// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryDragEvent), fired by the stand-in server when a player drags an item over slots.
package org.bukkit.event.inventory;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView what, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(what);
        this.oldCursor = oldCursor;
        this.addedItems = slots;
    }

    /** The items each raw slot would get. */
    public Map<Integer, ItemStack> getNewItems() {
        // Live map, so edits change what Player.drag places; Bukkit's is unmodifiable.
        return addedItems;
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    public Set<Integer> getInventorySlots() {
        Set<Integer> slots = new LinkedHashSet<>();
        for (int raw : addedItems.keySet()) slots.add(getView().convertSlot(raw));
        return slots;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }
}
