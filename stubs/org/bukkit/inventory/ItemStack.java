// Stands in for the Paper API: a material and an amount, written to and read from real bytes.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public static ItemStack of(Material type) { return new ItemStack(type, 1); }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Writes this stub's own format, a count followed by name and amount pairs, not Paper's.
     */
    public static byte[] serializeItemsAsBytes(Collection<ItemStack> items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.size());
            for (ItemStack item : items) { out.writeUTF(item.type.name()); out.writeInt(item.amount); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return bytes.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) items[i] = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            return items;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /**
     * Gives "3 DIAMOND" for three diamonds, unlike Bukkit's ItemStack{DIAMOND x 3}.
     */
    @Override public String toString() { return amount + " " + type; }
}
