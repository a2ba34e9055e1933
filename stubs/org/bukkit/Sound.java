// Stands in for the Paper API: the one sound the plug-in plays.
package org.bukkit;

public enum Sound { ENTITY_ITEM_PICKUP }
