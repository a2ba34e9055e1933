// The stand-in server (not Paper): loads the plug-in that plugin.yml names, as a host does, and
// plays the host's part around each event. main reads player actions from standard input.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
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

public class StandInServer extends Server {
    public final World world = new World(this);
    public final JavaPlugin plugin;
    private final Map<String, Player> players = new LinkedHashMap<>();

    public StandInServer() throws Exception {
        // plugin.yml's simple "key: value" lines read as properties.
        Properties yml = new Properties();
        try (InputStream in = Objects.requireNonNull(getClass().getResourceAsStream("/plugin.yml"), "no plugin.yml")) { yml.load(in); }
        plugin = (JavaPlugin) Class.forName(yml.getProperty("main")).getConstructor().newInstance();
        plugin.init(this, yml.getProperty("name"));
        plugin.onEnable();
    }

    /** A player by name, joining at 0 64 0 on first use. */
    public Player player(String name) { return players.computeIfAbsent(name, n -> world.add(new Player(n), at(0, 64, 0))); }

    /** The stacks in a player's inventory, empty slots left out. */
    public List<ItemStack> held(String name) { return Arrays.stream(player(name).getInventory().getContents()).filter(Objects::nonNull).toList(); }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return () -> null;
    }

    public Location at(double x, double y, double z) { return new Location(world, x, y, z); }

    public Item item(int id) {
        for (Entity e : world.entities) if (e instanceof Item i && e.getEntityId() == id) return i;
        throw new IllegalArgumentException("no item #" + id);
    }

    private <T extends Event> T fire(T event) { getPluginManager().callEvent(event); return event; }

    public Item drop(String name, Material material, int amount, double x, double y, double z) {
        Player p = player(name);
        p.teleport(at(x, y, z));
        Item item = world.dropItemNaturally(p.getLocation(), new ItemStack(material, amount));
        // A cancelled drop is removed here but not returned to the player's inventory, unlike
        // Paper, which gives the item back.
        if (fire(new PlayerDropItemEvent(p, item)).isCancelled()) { item.remove(); print("drop cancelled"); }
        else print(name + " dropped #" + item.getEntityId());
        return item;
    }

    public void die(String name, double x, double y, double z) {
        Player p = player(name);
        p.teleport(at(x, y, z));
        List<ItemStack> drops = new ArrayList<>(held(name));
        p.getInventory().clear();
        print(name + " died");
        for (ItemStack s : fire(new PlayerDeathEvent(p, drops)).getDrops()) world.dropItemNaturally(p.getLocation(), s);
    }

    /** A pickup by the named player, or by a non-player entity when taker is null. */
    public void pickup(Player taker, Item item) {
        String who = taker == null ? "a mob" : taker.getName();
        if (item.getPickupDelay() > 0) { print("#" + item.getEntityId() + " has pickup delay " + item.getPickupDelay() + ": not tried"); return; }
        // What a player has no room for stays on the ground; a non-player entity takes it all.
        int room = 0, amount = item.getItemStack().getAmount();
        // Counts 64 for each free slot and for each matching stack's gap, whatever the material,
        // where Paper uses each material's own maximum stack size.
        if (taker != null) for (ItemStack s : taker.getInventory().getContents()) room += s == null ? 64 : s.getType() == item.getItemStack().getType() ? 64 - s.getAmount() : 0;
        if (fire(new EntityPickupItemEvent(taker == null ? new Entity() : taker, item, taker == null ? 0 : Math.max(0, amount - room))).isCancelled()) { print(who + "'s pickup of #" + item.getEntityId() + " was cancelled"); return; }
        ItemStack left = taker == null ? null : taker.getInventory().addItem(item.getItemStack()).get(0);
        if (left == null) item.remove(); else item.setItemStack(left);
        print(who + " picked up #" + item.getEntityId() + (left == null ? "" : ", " + left + " left"));
    }

    public void merge(Item source, Item target) {
        if (fire(new ItemMergeEvent(source, target)).isCancelled()) { print("merge cancelled"); return; }
        // Adds the amounts with no check of material or stack size, where Paper only merges
        // matching items within their maximum stack size.
        target.getItemStack().setAmount(target.getItemStack().getAmount() + source.getItemStack().getAmount());
        source.remove();
        print("#" + source.getEntityId() + " merged into #" + target.getEntityId());
    }

    public void hopper(Item item) {
        if (fire(new InventoryPickupItemEvent(item)).isCancelled()) { print("hopper cannot take #" + item.getEntityId()); return; }
        item.remove();
        print("hopper took #" + item.getEntityId());
    }

    /** Each item and its labels are saved and loaded again as new entities, as when their chunk unloads and loads or the server restarts. */
    public void reload() {
        List<Entity> loaded = new ArrayList<>();
        for (Entity e : new ArrayList<>(world.entities)) {
            if (!(e instanceof Item old)) continue;
            Item item = world.dropItemNaturally(old.getLocation(), old.getItemStack());
            old.getPersistentDataContainer().copyTo(item.getPersistentDataContainer(), true);
            item.setGlowing(old.isGlowing()); item.setUnlimitedLifetime(old.isUnlimitedLifetime()); item.setPickupDelay(old.getPickupDelay());
            loaded.add(item);
            for (Entity p : old.getPassengers()) {
                if (!(p instanceof TextDisplay d)) continue;
                TextDisplay label = world.spawn(d.getLocation(), TextDisplay.class, l -> l.text(d.text()));
                item.addPassenger(label); loaded.add(label); d.remove();
            }
            old.remove();
        }
        print(loaded.size() + " entities loaded again");
        fire(new EntitiesLoadEvent(loaded));
    }

    public void tick(int n) {
        for (int t = 0; t < n; t++) {
            for (Entity e : world.entities) if (e instanceof Item i && i.getPickupDelay() > 0) i.setPickupDelay(i.getPickupDelay() - 1);
            new ArrayList<>(tasks).forEach(BukkitRunnable::tick);
            tasks.removeIf(BukkitRunnable::isCancelled);
        }
    }

    /** The plain text of the label riding an item, or of a label itself. */
    public static String label(Entity e) {
        if (e instanceof TextDisplay d) return PlainTextComponentSerializer.plainText().serialize(d.text());
        for (Entity p : e.getPassengers()) if (p instanceof TextDisplay d) return label(d);
        return null;
    }

    private String describe(Entity e) {
        String s = "#" + e.getEntityId() + " " + e.getClass().getSimpleName() + " at " + e.getLocation();
        if (e instanceof Player p) return s + " " + p.getName();
        if (!(e instanceof Item i)) return s + " \"" + label(e).replace("\n", "\\n") + "\"";
        String owner = i.getPersistentDataContainer().get(new NamespacedKey(plugin, "dropped_item_owner"), PersistentDataType.STRING);
        if (owner != null) owner = getOfflinePlayer(UUID.fromString(owner)).getName();
        byte[] contents = i.getPersistentDataContainer().get(new NamespacedKey(plugin, "bundle_contents"), PersistentDataType.BYTE_ARRAY);
        String label = label(i);
        return s + " " + i.getItemStack() + " owner=" + owner + (i.isGlowing() ? " glowing" : "") + " delay=" + i.getPickupDelay()
                + (label == null ? "" : " label=\"" + label.replace("\n", "\\n") + "\"")
                + (contents == null ? "" : " contents=" + Arrays.toString(ItemStack.deserializeItemsFromBytes(contents)));
    }

    private void run(String[] a) {
        switch (a[0]) {
            case "give" -> print("left over: " + player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2]), Integer.parseInt(a[3]))).values());
            case "drop" -> drop(a[1], Material.valueOf(a[2]), Integer.parseInt(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]), Double.parseDouble(a[6]));
            case "die" -> die(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            case "pickup" -> pickup(a[1].equals("mob") ? null : player(a[1]), item(Integer.parseInt(a[2])));
            case "merge" -> merge(item(Integer.parseInt(a[1])), item(Integer.parseInt(a[2])));
            case "hopper" -> hopper(item(Integer.parseInt(a[1])));
            case "reload" -> reload();
            case "tick" -> tick(Integer.parseInt(a[1]));
            case "inv" -> print(a[1] + " holds " + held(a[1]));
            case "list" -> world.entities.forEach(e -> print(describe(e)));
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StandInServer server = new StandInServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try { server.run(line.trim().split("\\s+")); }
            catch (RuntimeException e) { server.print("error: " + (e.getMessage() == null ? e : e.getMessage()) + " in: " + line); }
        }
    }
}
