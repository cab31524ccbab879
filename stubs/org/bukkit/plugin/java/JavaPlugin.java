// Paper API stand-in.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import stub.StandInServer;

public abstract class JavaPlugin implements Plugin {
    public void onEnable() { }
    public void onDisable() { }
    /**
     * Reads StandInServer.running; Bukkit reads the plugin description.
     */
    public String getName() { return StandInServer.running.name; }
    public PluginCommand getCommand(String name) { return StandInServer.running.commands.get(name); }
    public Server getServer() { return StandInServer.running; }
}
