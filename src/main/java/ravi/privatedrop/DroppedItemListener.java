/*
 * Makes the items a player drops, or loses on death, private to that player for a limited time.
 * Each is tagged in its persistent data with the owner's UUID and remaining ticks, carries a
 * floating TextDisplay label, and gets a DespawnTimer. The timer runs once a second, removes the
 * item at zero and packs same-owner items within reach into one bundle item whose contents are
 * serialised into that data. Pickup handlers refuse other players and unpack bundles into the
 * owner's inventory; merge handling keeps owners and bundles apart; onEntitiesLoad restarts timers
 * from the stored count.
 */
package ravi.privatedrop;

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

public class DroppedItemListener implements Listener {
    /**
     * 6000 ticks: five minutes at 20 ticks per second, counted down by 20 per timer run.
     */
    private static final long LIFETIME_TICKS = 5 * 60 * 20L;
    /**
     * Reach of absorption along each axis, passed to getNearbyEntities as half-sizes.
     */
    private static final double BUNDLE_RADIUS = 1.5;

    private final JavaPlugin plugin;
    private final NamespacedKey ownerKey;
    private final NamespacedKey remainingKey;
    private final NamespacedKey contentsKey;
    private final NamespacedKey countKey;

    public DroppedItemListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.ownerKey = new NamespacedKey(plugin, "dropped_item_owner");
        this.remainingKey = new NamespacedKey(plugin, "remaining_ticks");
        this.contentsKey = new NamespacedKey(plugin, "bundle_contents");
        this.countKey = new NamespacedKey(plugin, "bundle_count");
    }

    /**
     * Runs last and skips cancelled drops, so only an item that really lands is tagged.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onDrop(PlayerDropItemEvent event) { protect(event.getItemDrop(), event.getPlayer()); }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // A copy, since the event's list is cleared below and would otherwise be empty for the
        // loop.
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        // Clearing the list stops the server's own drop, leaving the re-spawned tagged stacks as
        // the only ones.
        event.getDrops().clear();
        for (ItemStack drop : drops) {
            Item item = player.getWorld().dropItemNaturally(player.getLocation(), drop);
            protect(item, player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMerge(ItemMergeEvent event) {
        // Bundles never merge, since the entity a merge removes would take its serialised contents
        // along with it.
        if (isBundle(event.getEntity()) || isBundle(event.getTarget())) { event.setCancelled(true); return; }
        String ownerA = event.getEntity().getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        String ownerB = event.getTarget().getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        // Two untagged items compare equal here and merge as usual; tagged items merge only with
        // items of the same owner.
        if (!Objects.equals(ownerA, ownerB)) event.setCancelled(true);
    }

    private void protect(Item item, Player owner) {
        item.setUnlimitedLifetime(true);
        item.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, owner.getUniqueId().toString());
        item.getPersistentDataContainer().set(remainingKey, PersistentDataType.LONG, LIFETIME_TICKS);
        item.setGlowing(true);
        TextDisplay display = createTimerDisplay(item, owner.getName());
        item.addPassenger(display);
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
            // Items that never passed through protect lack these keys and are skipped.
            if (owner == null || remaining == null) continue;
            String name = plugin.getServer().getOfflinePlayer(UUID.fromString(owner)).getName();
            // Drops any label that came back with the item, so only the new one remains.
            removeTimerDisplays(item);
            TextDisplay display = createTimerDisplay(item, name);
            item.addPassenger(display);
            // Continues from the saved count, which the timer last wrote at most 20 ticks before
            // the item was saved.
            new DespawnTimer(item, display, name, remaining).runTaskTimer(plugin, 0L, 20L);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        Item item = event.getItem();
        if (isBundle(item)) {
            // Cancelled whoever picks it up; only the owner's attempt unpacks the contents into an
            // inventory.
            event.setCancelled(true);
            String bundleOwner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            if (event.getEntity() instanceof Player p && bundleOwner != null && p.getUniqueId().equals(UUID.fromString(bundleOwner)))
                unpack(item, p);
            return;
        }
        if (!(event.getEntity() instanceof Player player)) return;
        String owner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (owner == null) return;
        // A player other than the owner cannot take a tagged item.
        if (!player.getUniqueId().equals(UUID.fromString(owner))) event.setCancelled(true);
        // A part left on the ground keeps its label.
        else if (event.getRemaining() == 0) removeTimerDisplays(item);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryPickup(InventoryPickupItemEvent event) {
        // A bundle cannot be drawn into a hopper or similar inventory.
        if (isBundle(event.getItem())) event.setCancelled(true);
    }

    /**
     * Offers each stored stack to the player's inventory and puts any overflow back into the
     * bundle. Example: 20 torches and 64 sand, with room for only 10 sand, leave 20 torches and 54
     * sand. The count becomes 74, and the sound plays because some sand went in.
     */
    private void unpack(Item bundle, Player player) {
        List<ItemStack> remaining = new ArrayList<>();
        boolean gotAny = false;
        for (ItemStack stack : getContents(bundle)) {
            int before = stack.getAmount();
            // The returned map holds only what did not fit, so an empty map means the whole stack
            // fit.
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
            int left = 0;
            for (ItemStack s : overflow.values()) { left += s.getAmount(); remaining.add(s); }
            if (left < before) gotAny = true;
        }
        if (gotAny) player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.2f, 1.0f);
        // With nothing left, the label and bundle are removed; otherwise the rest is stored and
        // pickup waits 20 ticks before the next try.
        if (remaining.isEmpty()) { removeTimerDisplays(bundle); bundle.remove(); }
        else { setContents(bundle, remaining); bundle.setPickupDelay(20); }
    }

    private boolean isBundle(Item item) {
        return item.getPersistentDataContainer().has(contentsKey, PersistentDataType.BYTE_ARRAY);
    }

    private List<ItemStack> getContents(Item bundle) {
        byte[] data = bundle.getPersistentDataContainer().get(contentsKey, PersistentDataType.BYTE_ARRAY);
        return data == null ? new ArrayList<>() : new ArrayList<>(List.of(ItemStack.deserializeItemsFromBytes(data)));
    }

    private void setContents(Item bundle, List<ItemStack> contents) {
        int count = 0;
        for (ItemStack s : contents) count += s.getAmount();
        // The total is rewritten along with the contents so the ×count in the label stays in step.
        bundle.getPersistentDataContainer().set(contentsKey, PersistentDataType.BYTE_ARRAY, ItemStack.serializeItemsAsBytes(contents));
        bundle.getPersistentDataContainer().set(countKey, PersistentDataType.INTEGER, count);
    }

    private static void removeTimerDisplays(Item item) {
        for (Entity e : item.getPassengers()) if (e instanceof TextDisplay) e.remove();
    }

    private TextDisplay createTimerDisplay(Item item, String ownerName) {
        return item.getWorld().spawn(item.getLocation(), TextDisplay.class, display -> {
            display.setTransformation(new Transformation(new Vector3f(0f, 0.4f, 0f), new AxisAngle4f(0,0,0,1), new Vector3f(1,1,1), new AxisAngle4f(0,0,0,1)));
            display.setBillboard(Display.Billboard.CENTER);
            // Shows the full lifetime at first; the timer's first run sets the real value.
            display.text(ownerLine(ownerName).append(formatTime(LIFETIME_TICKS)));
        });
    }

    private static Component ownerLine(String name) {
        return Component.text(name).color(TextColor.color(0x55FFFF)).append(Component.newline());
    }

    private static Component formatTime(long ticks) {
        // 5980 ticks is 299 seconds, shown as "4:59"; partial seconds are dropped.
        long total = ticks / 20L;
        return Component.text(String.format("%d:%02d", total / 60, total % 60)).color(TextColor.color(0xFFFF55));
    }

    private class DespawnTimer extends BukkitRunnable {
        private final Item item;
        private final TextDisplay display;
        private final String ownerName;
        /**
         * Lowered by 20 per run, and raised when an absorbed item had more time left.
         */
        private long remaining;

        private DespawnTimer(Item item, TextDisplay display, String ownerName, long remaining) {
            this.item = item; this.display = display; this.ownerName = ownerName; this.remaining = remaining;
        }

        @Override public void run() {
            // Once the item has been removed or picked up, its label is removed and the timer
            // ends.
            if (!item.isValid()) { display.remove(); cancel(); return; }
            remaining -= 20L;
            if (remaining <= 0L) { item.remove(); display.remove(); cancel(); return; }
            absorbNearby();
            // Saved after absorbNearby so that a lifetime raised by absorption is kept.
            item.getPersistentDataContainer().set(remainingKey, PersistentDataType.LONG, remaining);
            display.text(displayText());
        }

        private void absorbNearby() {
            String owner = item.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            if (owner == null) return;
            for (Entity e : item.getNearbyEntities(BUNDLE_RADIUS, BUNDLE_RADIUS, BUNDLE_RADIUS)) {
                if (!(e instanceof Item other) || !other.isValid()) continue;
                String otherOwner = other.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                if (!owner.equals(otherOwner)) continue;
                absorb(other);
            }
        }

        private void absorb(Item victim) {
            // A plain item's own stack is read before it is swapped for a bundle below.
            List<ItemStack> contents = isBundle(item) ? getContents(item) : new ArrayList<>(List.of(item.getItemStack()));
            // A victim bundle's contents are flattened in, so bundles do not nest.
            if (isBundle(victim)) contents.addAll(getContents(victim));
            else contents.add(victim.getItemStack());
            Long otherRemaining = victim.getPersistentDataContainer().get(remainingKey, PersistentDataType.LONG);
            // The combined item takes the larger remaining time; 2500 and 4000 give 4000.
            if (otherRemaining != null && otherRemaining > this.remaining) this.remaining = otherRemaining;
            removeTimerDisplays(victim);
            // The victim's own timer will see it as invalid and stop.
            victim.remove();
            // Must come before setContents, which is what makes isBundle true.
            if (!isBundle(item)) item.setItemStack(ItemStack.of(Material.BUNDLE));
            setContents(item, contents);
        }

        private Component displayText() {
            Component line = ownerLine(ownerName).append(formatTime(remaining));
            Integer count = item.getPersistentDataContainer().get(countKey, PersistentDataType.INTEGER);
            // Only bundles have a count key, so plain items show no ×count.
            if (count != null) line = line.append(Component.text(" ×" + count).color(TextColor.color(0xFFFFFF)));
            return line;
        }
    }
}
