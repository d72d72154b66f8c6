// Stand-in for the Bukkit API (not the real Minecraft server): only the sound the default config names.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP
}
