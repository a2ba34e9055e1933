// Stands in for the Paper API: a task the server runs on its ticks until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private long wait, period;
    private boolean cancelled;

    /** First runs delay ticks on (0: the next tick), then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        wait = Math.max(delay, 1); this.period = period;
        plugin.getServer().schedule(this);
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    /** Called by the server on each tick. */
    public void tick() { if (!cancelled && --wait == 0) { wait = period; run(); } }
}
