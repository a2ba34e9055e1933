// Stands in for the Paper API: the server, which here also keeps the timers and prints what happens.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitRunnable;

public abstract class Server {
    private final PluginManager pluginManager = new PluginManager();
    public final List<BukkitRunnable> tasks = new ArrayList<>();
    public final List<String> output = new ArrayList<>();

    public PluginManager getPluginManager() { return pluginManager; }

    public abstract OfflinePlayer getOfflinePlayer(UUID id);

    public void schedule(BukkitRunnable task) { tasks.add(task); }

    public void print(String line) { output.add(line); System.out.println(line); }
}
