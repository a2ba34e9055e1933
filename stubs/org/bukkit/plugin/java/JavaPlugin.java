// Stands in for the Paper API: a plug-in's main class, set up by the server before onEnable.
package org.bukkit.plugin.java;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private Logger logger;

    /** Called by the server that loads this plug-in, as its plug-in loader would. */
    public final void init(Server server, String name) {
        this.server = server; this.name = name;
        logger = new Logger(name, null) {
            @Override public void log(LogRecord r) { server.print("[" + name + "] " + r.getMessage()); }
        };
    }

    public Server getServer() { return server; }

    public String getName() { return name; }

    public Logger getLogger() { return logger; }

    public void onEnable() {}
}
