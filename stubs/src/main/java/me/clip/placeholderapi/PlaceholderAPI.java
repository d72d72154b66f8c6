// Stand-in for PlaceholderAPI (not the real one): fills %player_name% and leaves every other placeholder,
// as PlaceholderAPI does with one that no expansion serves.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return text == null ? null : text.replace("%player_name%", player.getName());
    }
}
