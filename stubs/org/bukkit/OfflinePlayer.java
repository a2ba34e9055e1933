// Stands in for the Paper API: a player the server knows, online or not.
package org.bukkit;

public interface OfflinePlayer {
    /** Null for a player the server has never seen. */
    String getName();
}
