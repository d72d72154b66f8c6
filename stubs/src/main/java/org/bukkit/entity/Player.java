// Stand-in for the Bukkit API (not the real Minecraft server): an online player that keeps
// the messages and sounds it received.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Location location;
    public boolean op;
    public final Set<String> granted = new HashSet<>();
    public final List<String> messages = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();

    public Player(Server server, String name, UUID uniqueId, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        // The same Location object is returned each time, whereas Bukkit hands out a fresh copy.
        return location;
    }

    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.out.accept("[" + name + "] " + message);
    }

    // op: усе, крім default: false; інакше видане або default: true
    @Override
    public boolean hasPermission(String permission) {
        String def = server.getPermissionDefault(permission);
        // A "not op" default is denied here to anyone not granted it, but Bukkit gives such a
        // permission to non-operators.
        return granted.contains(permission) || "true".equals(def) || op && (def == null || "op".equals(def));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
        server.out.accept("[" + name + "] sound " + sound.name());
    }
}
