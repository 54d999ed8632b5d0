/*
 * Stand-in for what a player sees with an inventory open: that inventory on top, numbered from
 * raw slot 0, and the player's own below it, numbered on from the top's size.
 */
package org.bukkit.inventory;

public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public String getTitle() {
        return top.getTitle();
    }

    /** The slot within the inventory that holds the raw slot. */
    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ItemStack getItem(int rawSlot) {
        return (rawSlot < top.getSize() ? top : bottom).getItem(convertSlot(rawSlot));
    }
}
