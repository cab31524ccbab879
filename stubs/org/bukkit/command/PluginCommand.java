// Paper API stand-in.
package org.bukkit.command;

import java.util.function.Consumer;

public final class PluginCommand extends Command {
    private final Consumer<CommandExecutor> register;

    public PluginCommand(Consumer<CommandExecutor> register) { this.register = register; }
    /**
     * Forwards executor; Bukkit keeps it.
     */
    public void setExecutor(CommandExecutor executor) { register.accept(executor); }
}
