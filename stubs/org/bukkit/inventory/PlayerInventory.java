// Stands in for the Paper API: a player's 36 slots, each holding up to 64 of one material.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /** Tops up stacks of the same material, then fills empty slots; returns what didn't fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int n = items[i].getAmount();
            for (ItemStack s : slots) {
                if (s == null || s.getType() != items[i].getType()) continue;
                int k = Math.min(n, 64 - s.getAmount());
                s.setAmount(s.getAmount() + k);
                n -= k;
            }
            for (int j = 0; j < slots.length && n > 0; j++) {
                if (slots[j] != null) continue;
                slots[j] = new ItemStack(items[i].getType(), Math.min(n, 64));
                n -= slots[j].getAmount();
            }
            if (n > 0) left.put(i, new ItemStack(items[i].getType(), n));
        }
        return left;
    }

    public ItemStack[] getContents() { return slots.clone(); }

    public void clear() { java.util.Arrays.fill(slots, null); }
}
