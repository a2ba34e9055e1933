// Stands in for the Paper API: an item is about to merge into another.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

public class ItemMergeEvent extends Event {
    private final Item source, target;

    public ItemMergeEvent(Item source, Item target) { this.source = source; this.target = target; }

    public Item getEntity() { return source; }

    public Item getTarget() { return target; }
}
