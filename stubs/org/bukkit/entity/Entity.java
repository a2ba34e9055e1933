// Stands in for the Paper API: an entity with an id, a place, persistent data and passengers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private int id;
    private Location location;
    private boolean valid, glowing;

    /** Called by the world as it adds this entity. */
    public void place(int id, Location location) { this.id = id; this.location = location; valid = true; }

    public void teleport(Location location) { this.location = location; }

    public int getEntityId() { return id; }

    public UUID getUniqueId() { return uuid; }

    public World getWorld() { return location.world(); }

    public Location getLocation() { return location; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** A removed passenger no longer rides. */
    public List<Entity> getPassengers() { passengers.removeIf(p -> !p.valid); return new ArrayList<>(passengers); }

    public boolean addPassenger(Entity passenger) { return passengers.add(passenger); }

    public boolean isValid() { return valid; }

    public void remove() { valid = false; getWorld().entities.remove(this); }

    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public boolean isGlowing() { return glowing; }

    /**
     * Compares entity positions only, where Paper tests bounding boxes against a box grown by
     * these half-sizes around this entity.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : getWorld().entities) {
            Location l = e.location;
            if (e != this && Math.abs(l.x() - location.x()) <= x && Math.abs(l.y() - location.y()) <= y
                    && Math.abs(l.z() - location.z()) <= z) near.add(e);
        }
        return near;
    }
}
