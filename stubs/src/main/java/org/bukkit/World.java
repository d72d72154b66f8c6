// Stand-in for the Bukkit API (not the real Minecraft server).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) players.add(p);
        }
        return players;
    }
}
