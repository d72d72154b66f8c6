// Stand-in for the Minecraft server (not the real one): players, worlds, permissions, plug-ins loaded
// from their jar by plugin.yml, chat and command dispatch, and the console.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> seenNames = new HashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final Map<String, JavaPlugin> commandOwners = new HashMap<>();
    private final Map<String, String> usages = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    public final List<String> consoleMessages = new ArrayList<>();
    // куди виводити все, що отримують гравці й консоль
    public Consumer<String> out = line -> { };

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleMessages.add(message);
            out.accept("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private record Offline(String name, UUID id) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }
    }

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    // сервер без входу через Mojang: UUID гравця виводиться з його ніка
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        return new Offline(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(seenNames.get(id), id);
    }

    public World getWorld(String name) {
        // An unknown name creates and stores a new world here, but Bukkit returns null for a world
        // that is not loaded.
        return worlds.computeIfAbsent(name, n -> new World(this, n));
    }

    public String getPermissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    public Player join(String name, String world, double x, double y, double z) {
        UUID id = getOfflinePlayer(name).getUniqueId();
        Player player = new Player(this, name, id, new Location(getWorld(world), x, y, z));
        online.put(id, player);
        seenNames.put(id, name);
        return player;
    }

    public void leave(Player player) {
        online.remove(player.getUniqueId());
    }

    // рядок, який гравець набрав: команда або повідомлення в чат
    public void chat(Player player, String line) {
        if (line.startsWith("/")) {
            dispatchCommand(player, line.substring(1));
            return;
        }
        // The event runs on the calling thread and the message goes to every online player. Bukkit
        // fires it asynchronously and uses the event's format and recipients.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Player p : getOnlinePlayers()) p.sendMessage("<" + player.getName() + "> " + event.getMessage());
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String name = words[0].toLowerCase(Locale.ROOT);
        JavaPlugin owner = commandOwners.get(name);
        if (owner == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!owner.onCommand(sender, new Command(name), words[0], args) && usages.containsKey(name)) {
            sender.sendMessage(usages.get(name).replace("<command>", words[0]));
        }
    }

    @SuppressWarnings("unchecked")
    public void loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) throw new IllegalArgumentException("No plugin.yml in " + jar);
        Map<String, Object> description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));

        var commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only command names are registered here. Bukkit also registers the aliases and the
        // permission that plugin.yml gives a command.
        commands.forEach((command, info) -> {
            String key = command.toLowerCase(Locale.ROOT);
            commandOwners.put(key, plugin);
            if (info != null && info.get("usage") != null) usages.put(key, info.get("usage").toString());
        });
        var permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, info) -> {
            if (info != null && info.get("default") != null) permissionDefaults.put(permission, info.get("default").toString());
        });

        pluginManager.addPlugin(name, plugin);
        // onLoad is never called, and each jar is enabled as soon as it is read. Bukkit loads
        // every plug-in before it enables any.
        plugin.onEnable();
        enabled.add(plugin);
    }

    public void disablePlugins() {
        // Plug-ins are disabled in load order, and their listeners stay registered. Bukkit
        // disables them in reverse order and unregisters their listeners.
        for (JavaPlugin plugin : enabled) plugin.onDisable();
        enabled.clear();
    }
}
