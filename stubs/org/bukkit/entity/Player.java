// Stands in for the Paper API: a player with a name and an inventory, who hears sounds on the
// server's output.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements OfflinePlayer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name) { this.name = name; }

    public String getName() { return name; }

    public PlayerInventory getInventory() { return inventory; }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        getWorld().server.print(name + " hears " + sound);
    }
}
