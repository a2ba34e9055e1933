// Stands in for the Paper API: an item lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    /**
     * Null until set in this stub, while a server's Item always holds a stack.
     */
    private ItemStack stack;
    private int pickupDelay;
    private boolean unlimitedLifetime;

    public ItemStack getItemStack() { return stack; }

    public void setItemStack(ItemStack stack) { this.stack = stack; }

    public int getPickupDelay() { return pickupDelay; }

    public void setPickupDelay(int delay) { pickupDelay = delay; }

    public boolean isUnlimitedLifetime() { return unlimitedLifetime; }

    public void setUnlimitedLifetime(boolean unlimited) { unlimitedLifetime = unlimited; }
}
