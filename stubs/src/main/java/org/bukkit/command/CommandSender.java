// Stand-in for the Bukkit API (not the real Minecraft server).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
