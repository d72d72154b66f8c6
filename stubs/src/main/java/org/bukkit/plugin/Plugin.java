// Stand-in for the Bukkit API (not the real Minecraft server): what the plug-in manager holds by name.
package org.bukkit.plugin;

public interface Plugin {
}
