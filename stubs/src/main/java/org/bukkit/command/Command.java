/* Stand-in of the Bukkit API: a command declared in a plug-in's plugin.yml. */
package org.bukkit.command;

public class Command {
    private final String usage;

    public Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
