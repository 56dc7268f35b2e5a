/* Stand-in of the Bukkit API: a class whose event handlers are registered. */
package org.bukkit.event;

public interface Listener {
}
