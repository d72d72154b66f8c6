// Stand-in for Vault's API (not the real Vault): the Vault plug-in hands an implementation in as a service.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

public abstract class Chat {
    public abstract String getName();

    public abstract String getPlayerPrefix(Player player);

    public abstract String getPlayerSuffix(Player player);
}
