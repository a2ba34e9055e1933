/*
 * Checks the PrivateDrop plug-in's item protection end to end. Each test plays host actions on a
 * fresh StandInServer, then reads back what the plug-in left behind: the owner UUID, remaining
 * ticks and bundle data in each item's persistent data, the text label riding the item, players'
 * inventories and the server's list of scheduled tasks. Time passes only through server.tick, so
 * the plug-in's timers run exactly when a test asks. Every item here lies at y 64, z 0, so x alone
 * sets how far apart items are.
 */
package lorratia.privatedrop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Each test loads the plug-in from plugin.yml into the stand-in server and drives it through host actions. */
class PrivateDropTest {
    /**
     * Rebuilt before each test, so entities, tasks, output and players never carry over from one
     * test to the next.
     */
    private StandInServer server;

    @BeforeEach
    void start() throws Exception { server = new StandInServer(); }

    /**
     * Reads under the plug-in's own namespace. Null means nothing was stored under that key, and
     * reading a value as a type other than the stored one throws in the stub container.
     */
    private <T> T data(Item item, String key, PersistentDataType<?, T> type) {
        return item.getPersistentDataContainer().get(new NamespacedKey(server.plugin, key), type);
    }

    /**
     * Teleports the player first, so the item spawns at that x and distances between drops come
     * only from these x values.
     */
    private Item drop(String name, Material material, int amount, double x) { return server.drop(name, material, amount, x, 64, 0); }

    /**
     * Filters the world's entity list in spawn order. Removed entities have already left that
     * list, so an empty result means none of that type remains.
     */
    private <T> List<T> all(Class<T> type) { return server.world.entities.stream().filter(type::isInstance).map(type::cast).toList(); }

    private List<String> inventory(String name) {
        return server.held(name).stream().map(ItemStack::toString).toList();
    }

    /**
     * Spawns dirt without firing a drop event, so the item carries no owner tag.
     */
    private Item unowned(double x, int amount) { return server.world.dropItemNaturally(server.at(x, 64, 0), new ItemStack(Material.DIRT, amount)); }

    /**
     * Drops 3 diamonds at x 0 and 5 stone at x 0.5, then ticks once so the plug-in's timer can
     * fold them. The first drop is the item that becomes the bundle, holding 8 in all.
     */
    private Item bundleOfAlice() {
        Item bundle = drop("alice", Material.DIAMOND, 3, 0);
        drop("alice", Material.STONE, 5, 0.5);
        server.tick(1);
        return bundle;
    }

    /**
     * Constructing the server already enabled the plug-in. Its one log line, prefixed in brackets
     * with the name from plugin.yml, is therefore the whole output so far.
     */
    @Test
    void startEnablesThePluginThatPluginYmlNames() {
        assertInstanceOf(PrivateDropPlugin.class, server.plugin);
        assertEquals(List.of("[PrivateDrop] プラグインを有効にしました。"), server.output);
    }

    /**
     * 6000 ticks at 20 per second are 300 seconds, shown as 5:00 under the owner's name, and one
     * timer task is scheduled for the drop.
     */
    @Test
    void dropIsProtectedAndLabelled() {
        Item item = drop("alice", Material.DIAMOND, 3, 0);
        assertEquals(server.player("alice").getUniqueId().toString(), data(item, "dropped_item_owner", PersistentDataType.STRING));
        assertEquals(6000L, data(item, "remaining_ticks", PersistentDataType.LONG));
        assertTrue(item.isGlowing() && item.isUnlimitedLifetime());
        assertEquals("alice\n5:00", StandInServer.label(item));
        assertEquals(1, server.tasks.size());
    }

    /**
     * The LOWEST handler runs before the plug-in's, and the server then removes the cancelled
     * item. Finding no owner, no label and no task is what the test expects of a cancelled drop.
     */
    @Test
    void dropCancelledByAnEarlierHandlerIsNotProtected() {
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void cancel(PlayerDropItemEvent event) { event.setCancelled(true); }
        }, server.plugin);
        Item item = drop("alice", Material.DIAMOND, 3, 0);
        assertNull(data(item, "dropped_item_owner", PersistentDataType.STRING));
        assertEquals(List.of(), all(TextDisplay.class));
        assertEquals(0, server.tasks.size());
    }

    /**
     * Comparing the whole item list catches a stack spawned twice. Both stacks must lie at the
     * death spot x 100 with a full 5:00 label, and the inventory must end empty.
     */
    @Test
    void deathDropsAreSpawnedOnceAndProtected() {
        server.player("alice").getInventory().addItem(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.STONE, 5));
        server.die("alice", 100, 64, 0);
        List<Item> items = all(Item.class);
        assertEquals(List.of("3 DIAMOND", "5 STONE"), items.stream().map(i -> i.getItemStack().toString()).toList());
        for (Item item : items) {
            assertEquals(100, item.getLocation().x());
            assertEquals("alice\n5:00", StandInServer.label(item));
        }
        assertEquals(List.of(), inventory("alice"));
    }

    /**
     * Bob's refused pickup leaves the item and his inventory untouched. Alice's pickup removes
     * both the item and its label, and an unowned item goes to anyone.
     */
    @Test
    void onlyTheOwnerPicksUpAnOwnedItem() {
        Item item = drop("alice", Material.DIAMOND, 3, 0);
        server.pickup(server.player("bob"), item);
        assertTrue(item.isValid());
        assertEquals(List.of(), inventory("bob"));
        server.pickup(server.player("alice"), item);
        assertFalse(item.isValid());
        assertEquals(List.of(), all(TextDisplay.class));
        assertEquals(List.of("3 DIAMOND"), inventory("alice"));
        Item unowned = unowned(0, 2);
        server.pickup(server.player("bob"), unowned);
        assertEquals(List.of("2 DIRT"), inventory("bob"));
    }

    /**
     * Passing null makes a non-player entity the taker. The plain dirt at x 50 lies far from the
     * bundle and is taken, while the bundle must stay.
     */
    @Test
    void nonPlayerTakesAPlainOwnedItemButNeverABundle() {
        Item bundle = bundleOfAlice();
        Item plain = drop("alice", Material.DIRT, 2, 50);
        server.pickup(null, plain);
        assertFalse(plain.isValid());
        server.pickup(null, bundle);
        assertTrue(bundle.isValid());
    }

    /**
     * The first timer run comes one tick after the drop and takes 20 ticks, one second, off: 5980
     * ticks are 299 seconds, 4:59. After a hopper takes the item, 20 ticks are enough for its
     * label to go and its task to end.
     */
    @Test
    void labelCountsDownAndGoesWithItsItem() {
        Item item = drop("alice", Material.DIAMOND, 3, 0);
        server.tick(1);
        assertEquals("alice\n4:59", StandInServer.label(item));
        server.hopper(item);
        TextDisplay label = all(TextDisplay.class).get(0);
        server.tick(20);
        assertFalse(label.isValid());
        assertEquals(0, server.tasks.size());
    }

    /**
     * The expected values fit a timer that runs one tick after the drop and every 20 ticks after
     * that. After 5980 ticks it has run 299 times, leaving 20 ticks shown as 0:01, and the 300th
     * run on the next tick reaches 0.
     */
    @Test
    void itemExpiresAtZeroAndNotARunBefore() {
        Item item = drop("alice", Material.DIAMOND, 3, 0);
        server.tick(5980);
        assertEquals("alice\n0:01", StandInServer.label(item));
        server.tick(1);
        assertFalse(item.isValid());
        assertEquals(List.of(), all(TextDisplay.class));
    }

    @Test
    void countdownGoesOnFromTheStoredTimeWhenItemsAreLoadedAgain() {
        bundleOfAlice();
        server.tick(1000);
        server.reload();
        Item bundle = all(Item.class).get(0);
        server.tick(20);
        assertEquals("alice\n4:09 ×8", StandInServer.label(bundle));
        assertEquals(1, all(TextDisplay.class).size());
        server.tick(4961);
        assertEquals(List.of(), all(Item.class));
        assertEquals(List.of(), all(TextDisplay.class));
    }

    @Test
    void nearbyItemsOfOneOwnerFoldIntoABundle() {
        Item bundle = bundleOfAlice();
        assertEquals(Material.BUNDLE, bundle.getItemStack().getType());
        byte[] contents = data(bundle, "bundle_contents", PersistentDataType.BYTE_ARRAY);
        assertEquals("[3 DIAMOND, 5 STONE]", Arrays.toString(ItemStack.deserializeItemsFromBytes(contents)));
        assertEquals(8, data(bundle, "bundle_count", PersistentDataType.INTEGER));
        assertTrue(StandInServer.label(bundle).endsWith(" ×8"));
        assertEquals(List.of(bundle), all(Item.class));
        assertEquals(1, all(TextDisplay.class).size());
    }

    @Test
    void bundleKeepsTheLongerLifetimeAndOthersStayApart() {
        Item older = drop("alice", Material.DIAMOND, 3, 0);
        server.tick(20);
        drop("alice", Material.STONE, 5, 0.5);
        Item bobs = drop("bob", Material.DIRT, 2, 1);
        Item unowned = unowned(-1, 1);
        server.tick(1);
        // The older item runs first, at 5960 ticks, and takes over the newer one's 6000.
        assertEquals(6000L, data(older, "remaining_ticks", PersistentDataType.LONG));
        assertEquals("alice\n5:00 ×8", StandInServer.label(older));
        assertTrue(bobs.isValid() && unowned.isValid());

        drop("alice", Material.STONE, 5, 100);
        server.tick(21);
        Item newer = drop("alice", Material.DIAMOND, 3, 100.5);
        server.tick(1);
        // The newer one runs first, at 5980 ticks, and keeps them over the older one's 5960.
        assertEquals(5980L, data(newer, "remaining_ticks", PersistentDataType.LONG));
    }

    @Test
    void ownerUnpacksABundleAndOthersGetNothing() {
        Item bundle = bundleOfAlice();
        server.pickup(server.player("bob"), bundle);
        assertEquals(List.of(), inventory("bob"));
        server.pickup(server.player("alice"), bundle);
        assertTrue(server.output.contains("alice hears ENTITY_ITEM_PICKUP"));
        assertEquals(List.of("3 DIAMOND", "5 STONE"), inventory("alice"));
        assertFalse(bundle.isValid());
        assertEquals(List.of(), all(TextDisplay.class));
    }

    @Test
    void bundleThatDoesNotFitKeepsTheRest() {
        server.player("alice").getInventory().addItem(new ItemStack(Material.DIRT, 35 * 64));
        Item bundle = bundleOfAlice();
        server.pickup(server.player("alice"), bundle);
        assertTrue(bundle.isValid());
        assertEquals(20, bundle.getPickupDelay());
        assertEquals(5, data(bundle, "bundle_count", PersistentDataType.INTEGER));
        assertTrue(inventory("alice").contains("3 DIAMOND"));
    }

    @Test
    void onlyUnbundledItemsOfOneOwnerMerge() {
        Item bundle = bundleOfAlice();
        Item alice1 = drop("alice", Material.DIRT, 1, 50), alice2 = drop("alice", Material.DIRT, 2, 60);
        Item bobs = drop("bob", Material.DIRT, 4, 70);
        server.merge(alice1, bundle);
        server.merge(bobs, alice2);
        assertTrue(alice1.isValid() && bobs.isValid());
        server.merge(alice1, alice2);
        assertEquals(3, alice2.getItemStack().getAmount());
        Item unowned1 = unowned(80, 1);
        Item unowned2 = unowned(90, 1);
        server.merge(unowned1, unowned2);
        assertFalse(unowned1.isValid());
    }

    @Test
    void hopperNeverTakesABundle() {
        Item bundle = bundleOfAlice();
        server.hopper(bundle);
        assertTrue(bundle.isValid());
        Item plain = drop("alice", Material.DIRT, 2, 50);
        server.hopper(plain);
        assertFalse(plain.isValid());
    }
}
