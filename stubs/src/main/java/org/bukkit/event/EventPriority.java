/* Stand-in of the Bukkit API: the order in which handlers are called, lowest first. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
