// Stand-in for the Bukkit API (not the real Minecraft server).
package org.bukkit.event;

public interface Listener {
}
