/* Stand-in of the Bukkit API: registers the plug-ins' listeners and calls their handlers for each event. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record RegisteredHandler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final List<RegisteredHandler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(plugin, listener, method, handler.priority()));
            }
        }
        // A stable sort: handlers of one priority keep the order they were registered in
        handlers.sort(Comparator.comparing(RegisteredHandler::priority));
    }

    /**
     * Calls each handler whose parameter type the event is. A handler's exception is printed, and the
     * other handlers still run.
     */
    public void callEvent(Object event) {
        for (RegisteredHandler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    Throwable thrown = e instanceof InvocationTargetException ? e.getCause() : e;
                    Bukkit.getServer().print("[error] Could not pass " + event.getClass().getSimpleName() + " to "
                            + handler.plugin().getDescription().getName() + ": " + thrown);
                }
            }
        }
    }

    /**
     * Unregisters the plug-in's listeners and disables it. A plug-in that is already disabled is left as it is.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            handlers.removeIf(handler -> handler.plugin() == plugin);
            plugin.setEnabled(false);
        }
    }
}
