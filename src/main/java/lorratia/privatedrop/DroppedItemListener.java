/*
 * Tags items a player drops or loses on death with the owner's UUID and a tick countdown in entity
 * data, and gives each a text label riding as a passenger. A DespawnTimer per item runs once a
 * second: it lowers and stores the countdown, removes the item at zero, folds nearby same-owner
 * items into a bundle and refreshes the label. Pickup and merge handlers read the same keys, and
 * onEntitiesLoad rebuilds label and timer from the stored countdown.
 */
package lorratia.privatedrop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Dropped/dead items last 5 minutes and can only be picked up by their owner.
 * When several items of the same owner lie within BUNDLE_RADIUS, they are
 * combined into a Bundle:
 *   bundle_contents      — serialised contents of all combined items
 *   bundle_count         — total amount for display
 *   remaining_ticks      — ticks left until it despawns
 *   dropped_item_owner   — owner UUID for protection
 *
 * When the owner picks up a bundle, items are distributed into their inventory.
 */
public class DroppedItemListener implements Listener {

    /**
     * 5 × 60 × 20 = 6000 ticks, which is 5 minutes at 20 ticks per second, or 300 timer runs of 20
     * ticks each.
     */
    private static final long LIFETIME_TICKS = 5 * 60 * 20L;
    /**
     * Half-size of the getNearbyEntities box, so absorption reaches 1.5 blocks along each axis.
     */
    private static final double BUNDLE_RADIUS = 1.5;

    private final JavaPlugin plugin;
    /**
     * Keys under which an item entity keeps its owner's UUID string, ticks left, serialised bundle
     * contents and bundle total, so these values are saved with the entity.
     */
    private final NamespacedKey ownerKey;
    private final NamespacedKey remainingKey;
    private final NamespacedKey contentsKey;
    private final NamespacedKey countKey;

    public DroppedItemListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.ownerKey     = new NamespacedKey(plugin, "dropped_item_owner");
        this.remainingKey = new NamespacedKey(plugin, "remaining_ticks");
        this.contentsKey  = new NamespacedKey(plugin, "bundle_contents");
        this.countKey     = new NamespacedKey(plugin, "bundle_count");
    }

    // ──────────────────────────────────────────
    // Drop / death → protect
    // ──────────────────────────────────────────

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onDrop(PlayerDropItemEvent event) {
        // MONITOR with ignoreCancelled means only drops that actually go ahead are tagged.
        protect(event.getItemDrop(), event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Copied because the event's list is emptied next and the loop still needs every stack.
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        // The server then spawns none of these stacks itself; they reach the ground only as the
        // tagged entities spawned below.
        event.getDrops().clear();
        for (ItemStack drop : drops) {
            Item item = player.getWorld().dropItemNaturally(player.getLocation(), drop);
            protect(item, player);
        }
    }

    // ──────────────────────────────────────────
    // Merge prevention
    // ──────────────────────────────────────────

    @EventHandler(ignoreCancelled = true)
    public void onMerge(ItemMergeEvent event) {
        // A merge removes one of the two entities, and with it any bundle contents that entity
        // stored.
        if (isBundle(event.getEntity()) || isBundle(event.getTarget())) {
            event.setCancelled(true); return;
        }
        String ownerA = event.getEntity().getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        String ownerB = event.getTarget().getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        // Objects.equals counts two missing owners as equal, so untagged items still merge, while
        // tagged items merge only with items of the same owner.
        if (!Objects.equals(ownerA, ownerB)) event.setCancelled(true);
    }

    private void protect(Item item, Player owner) {
        // Vanilla despawning is switched off so DespawnTimer alone decides when the item goes.
        item.setUnlimitedLifetime(true);
        item.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, owner.getUniqueId().toString());
        item.getPersistentDataContainer().set(remainingKey, PersistentDataType.LONG, LIFETIME_TICKS);
        item.setGlowing(true);

        TextDisplay display = createTimerDisplay(item, owner.getName());
        item.addPassenger(display);

        // Runs on the next tick and then every 20 ticks, each run taking 20 off the count.
        new DespawnTimer(item, display, owner.getName(), LIFETIME_TICKS).runTaskTimer(plugin, 0L, 20L);
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // A chunk load or a restart brings an owned item back as a new entity with no timer, so a
        // timer starts again from the time it last stored, under a new label.
        for (Entity e : event.getEntities()) {
            if (!(e instanceof Item item)) continue;
            String owner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            Long remaining = item.getPersistentDataContainer().get(remainingKey, PersistentDataType.LONG);
            if (owner == null || remaining == null) continue;
            // The name is looked up from the stored UUID because the owner may be offline when the
            // chunk loads.
            String name = plugin.getServer().getOfflinePlayer(UUID.fromString(owner)).getName();
            removeTimerDisplays(item);
            TextDisplay display = createTimerDisplay(item, name);
            item.addPassenger(display);
            // Resumes from the stored ticks; the label reads the full lifetime until the timer's
            // first run rewrites it.
            new DespawnTimer(item, display, name, remaining).runTaskTimer(plugin, 0L, 20L);
        }
    }

    // ──────────────────────────────────────────
    // Pickup
    // ──────────────────────────────────────────

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        Item item = event.getItem();

        if (isBundle(item)) {
            // Cancelled for every picker, owner included, so the bundle entity never enters an
            // inventory; the owner gets its contents instead.
            event.setCancelled(true);
            // Only the owner distributes the bundle into their inventory
            String bundleOwner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            if (event.getEntity() instanceof Player player) {
                if (bundleOwner != null && player.getUniqueId().equals(UUID.fromString(bundleOwner))) {
                    unpackBundle(item, player);
                }
            }
            return;
        }

        if (!(event.getEntity() instanceof Player player)) return;
        String owner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        // An item that protect never tagged has no owner and is picked up normally.
        if (owner == null) return;
        if (!player.getUniqueId().equals(UUID.fromString(owner))) {
            event.setCancelled(true);
        } else if (event.getRemaining() == 0) {
            // The owner's pickup of the whole stack removes the item, so its label is removed too;
            // a part left on the ground keeps it.
            removeTimerDisplays(item);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryPickup(InventoryPickupItemEvent event) {
        // Keeps hoppers and similar inventories from taking a bundle entity.
        if (isBundle(event.getItem())) event.setCancelled(true);
    }

    /**
     * Example: a bundle of 64 stone and 10 dirt, with room for only 30 stone, leaves 34 stone and
     * 10 dirt. The bundle stays with a count of 44, and the pickup sound plays because some stone
     * went in.
     */
    private void unpackBundle(Item bundle, Player player) {
        List<ItemStack> contents = getContents(bundle);
        List<ItemStack> remaining = new ArrayList<>();
        boolean gotAny = false;
        for (ItemStack stack : contents) {
            int before = stack.getAmount();
            // addItem returns the parts that did not fit; an empty map means the whole stack went
            // in.
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
            int left = 0;
            for (ItemStack s : overflow.values()) { left += s.getAmount(); remaining.add(s); }
            if (left < before) gotAny = true;
        }
        if (gotAny) player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.2f, 1.0f);

        if (remaining.isEmpty()) {
            removeTimerDisplays(bundle);
            bundle.remove();
        } else {
            setContents(bundle, remaining);
            // A one-second pickup delay stops the leftovers from being offered to the player again
            // at once.
            bundle.setPickupDelay(20);
        }
    }

    private boolean isBundle(Item item) {
        // A bundle is recognised by its stored contents, not by its material.
        return item.getPersistentDataContainer().has(contentsKey, PersistentDataType.BYTE_ARRAY);
    }

    private List<ItemStack> getContents(Item bundle) {
        byte[] data = bundle.getPersistentDataContainer().get(contentsKey, PersistentDataType.BYTE_ARRAY);
        // Returns a fresh mutable list, empty when nothing is stored.
        return data == null ? new ArrayList<>() : new ArrayList<>(List.of(ItemStack.deserializeItemsFromBytes(data)));
    }

    private void setContents(Item bundle, List<ItemStack> contents) {
        int count = 0;
        for (ItemStack s : contents) count += s.getAmount();
        // Contents and total are written together so the label's count matches what the bundle
        // holds.
        bundle.getPersistentDataContainer().set(contentsKey, PersistentDataType.BYTE_ARRAY, ItemStack.serializeItemsAsBytes(contents));
        bundle.getPersistentDataContainer().set(countKey, PersistentDataType.INTEGER, count);
    }

    private static void removeTimerDisplays(Item item) {
        // Removes every TextDisplay riding the item.
        for (Entity e : item.getPassengers()) if (e instanceof TextDisplay) e.remove();
    }

    private TextDisplay createTimerDisplay(Item item, String ownerName) {
        // The consumer configures the display before it enters the world.
        return item.getWorld().spawn(item.getLocation(), TextDisplay.class, display -> {
            display.setTransformation(new Transformation(new Vector3f(0f, 0.4f, 0f), new AxisAngle4f(0,0,0,1), new Vector3f(1,1,1), new AxisAngle4f(0,0,0,1)));
            display.setBillboard(Display.Billboard.CENTER);
            display.text(ownerLine(ownerName).append(formatTime(LIFETIME_TICKS)));
        });
    }

    private static Component ownerLine(String name) {
        return Component.text(name).color(TextColor.color(0x55FFFF)).append(Component.newline());
    }

    private static Component formatTime(long ticks) {
        // Whole seconds, rounded down: 6000 ticks shows as "5:00" and 5980 as "4:59".
        long total = ticks / 20L;
        return Component.text(String.format("%d:%02d", total / 60, total % 60)).color(TextColor.color(0xFFFF55));
    }

    // ──────────────────────────────────────────
    // Per-item timer — countdown, display and absorption of nearby items
    // ──────────────────────────────────────────

    private class DespawnTimer extends BukkitRunnable {
        private final Item item;
        private final TextDisplay display;
        private final String ownerName;
        /**
         * Ticks left: lowered by 20 on each run, and raised by absorb when a victim had more time.
         */
        private long remaining;

        private DespawnTimer(Item item, TextDisplay display, String ownerName, long remaining) {
            this.item = item; this.display = display; this.ownerName = ownerName; this.remaining = remaining;
        }

        @Override public void run() {
            // The item was picked up, merged, absorbed or otherwise removed, so its label goes and
            // the timer stops.
            if (!item.isValid()) { display.remove(); cancel(); return; }
            remaining -= 20L;
            if (remaining <= 0L) { item.remove(); display.remove(); cancel(); return; }
            // Absorbing before the write below lets a longer lifetime taken from a victim be the
            // value stored and shown.
            absorbNearby();
            item.getPersistentDataContainer().set(remainingKey, PersistentDataType.LONG, remaining);
            display.text(displayText());
        }

        private void absorbNearby() {
            String owner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            if (owner == null) return;
            for (Entity e : item.getNearbyEntities(BUNDLE_RADIUS, BUNDLE_RADIUS, BUNDLE_RADIUS)) {
                // Skips items already removed this tick, such as ones another timer absorbed.
                if (!(e instanceof Item other) || !other.isValid()) continue;
                String otherOwner = other.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                // equals with a missing owner is false, so untagged items are not absorbed.
                if (!owner.equals(otherOwner)) continue;
                absorb(other);
            }
        }

        private void absorb(Item victim) {
            // Read before the stack becomes a bundle below, so a plain item's own stack is the
            // first entry.
            List<ItemStack> contents = isBundle(item) ? getContents(item) : new ArrayList<>(List.of(item.getItemStack()));
            if (isBundle(victim)) contents.addAll(getContents(victim));
            else contents.add(victim.getItemStack());
            // The combined bundle keeps the longer of the two lifetimes
            Long otherRemaining = victim.getPersistentDataContainer().get(remainingKey, PersistentDataType.LONG);
            // Example: a timer at 3000 that absorbs an item stored at 4000 continues from 4000.
            if (otherRemaining != null && otherRemaining > this.remaining) this.remaining = otherRemaining;
            removeTimerDisplays(victim);
            // The victim's own timer sees it as invalid on its next run and stops.
            victim.remove();
            // Checked before setContents, which is what makes the item a bundle; this line changes
            // only its look.
            if (!isBundle(item)) item.setItemStack(ItemStack.of(Material.BUNDLE));
            // Example: 16 arrows absorbing 5 arrows stores both stacks with a count of 21.
            setContents(item, contents);
        }

        private Component displayText() {
            Component line = ownerLine(ownerName).append(formatTime(remaining));
            Integer count = item.getPersistentDataContainer().get(countKey, PersistentDataType.INTEGER);
            // Only bundles carry a count, so plain items show the name and time alone.
            if (count != null) line = line.append(Component.text(" ×" + count).color(TextColor.color(0xFFFFFF)));
            return line;
        }
    }
}
