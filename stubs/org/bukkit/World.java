// Stands in for the Paper API: one world holding every entity, in the order they were spawned.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    public final Server server;
    public final List<Entity> entities = new ArrayList<>();
    private int lastId;

    public World(Server server) { this.server = server; }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<T> init) {
        try {
            T entity = type.getConstructor().newInstance();
            init.accept(add(entity, location));
            return entity;
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), e); }
    }

    /**
     * Spawns at the exact location, unlike Paper, which adds a random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack stack) { return spawn(location, Item.class, i -> i.setItemStack(stack)); }

    public <T extends Entity> T add(T entity, Location location) {
        entity.place(++lastId, location);
        entities.add(entity);
        return entity;
    }
}
