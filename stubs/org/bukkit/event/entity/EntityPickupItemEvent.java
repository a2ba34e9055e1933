// Stands in for the Paper API: an entity, player or not, is about to pick up an item.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event {
    private final Entity entity;
    private final Item item;
    private final int remaining;

    public EntityPickupItemEvent(Entity entity, Item item, int remaining) { this.entity = entity; this.item = item; this.remaining = remaining; }

    public Entity getEntity() { return entity; }

    public Item getItem() { return item; }

    /** How much of the stack stays on the ground after the pickup. */
    public int getRemaining() { return remaining; }
}
