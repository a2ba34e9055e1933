// Stands in for the Paper API: the server, which here also keeps the timers and prints what happens.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    public final List<BukkitRunnable> tasks = new ArrayList<>();
    public final List<String> output = new ArrayList<>();

    public PluginManager getPluginManager() { return pluginManager; }

    public void schedule(BukkitRunnable task) { tasks.add(task); }

    public void print(String line) { output.add(line); System.out.println(line); }
}
