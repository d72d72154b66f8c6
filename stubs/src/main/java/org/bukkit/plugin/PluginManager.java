// Stand-in for the Bukkit API (not the real Minecraft server): plug-ins by name, and chat events
// handed to the listeners' @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addPlugin(String name, Plugin plugin) {
        plugins.put(name, plugin);
    }

    /**
     * The plug-in argument is ignored here, but Bukkit rejects a plug-in that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null) handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void callEvent(AsyncPlayerChatEvent event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (event.isCancelled() && h.info().ignoreCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failing handler stops the event here, but Bukkit logs the error and goes on to
                // the next handler.
                throw new IllegalStateException("Could not pass event to " + h.listener(), e);
            }
        }
    }
}
