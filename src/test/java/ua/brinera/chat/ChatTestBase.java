/*
 * Shared harness: each test gets a new Server rooted in a JUnit temporary folder. start() writes
 * config.yml, loads the compiled plugin from target/classes and joins three players. configure()
 * only rewrites the file, so a change reaches the plugin at the next start() or reload().
 */
package ua.brinera.chat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

// Плагін у сервері-замінникові: Alice і Bob поруч, Carol далеко, усі в "world".
abstract class ChatTestBase {
    @TempDir
    File plugins;
    File dataFolder;
    Server server;
    Player alice;
    Player bob;
    Player carol;

    @BeforeEach
    void newServer() {
        server = new Server(plugins);
        dataFolder = new File(plugins, "ExclamationChat");
    }

    // антиспам вимкнено, щоб гравці могли писати поспіль
    void start(Object... settings) throws Exception {
        // Antispam is switched off first, so caller settings can turn it back on.
        configure("antispam.enabled", false);
        configure(settings);
        server.loadPlugin(new File("target/classes"));
        alice = server.join("Alice", "world", 0, 64, 0);
        bob = server.join("Bob", "world", 10, 64, 0);
        carol = server.join("Carol", "world", 1000, 64, 0);
    }

    /**
     * The new Server uses the same temporary folder, so earlier config and player data survive.
     */
    void restart() throws Exception {
        server.disablePlugins();
        newServer();
        start();
    }

    void configure(Object... settings) throws IOException {
        File file = new File(dataFolder, "config.yml");
        // Starts from the saved file, else the packaged default, so settings build up across
        // calls. Arguments alternate key and value.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/config.yml"));
        for (int i = 0; i < settings.length; i += 2) cfg.set((String) settings[i], settings[i + 1]);
        dataFolder.mkdirs();
        cfg.save(file);
    }

    void reload() {
        console("exchatreload");
        // Drops the reload reply, so consoleGot() sees only later output.
        server.consoleMessages.clear();
    }

    void say(Player player, String line) {
        server.chat(player, line);
    }

    void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
    }

    // що отримав гравець після останнього читання, без кольорів
    static String got(Player player) {
        return plain(player.messages);
    }

    String consoleGot() {
        return plain(server.consoleMessages);
    }

    static String plain(List<String> lines) {
        // Removes each § with the character after it, then empties the list.
        String text = String.join("\n", lines).replaceAll("§.", "");
        lines.clear();
        return text;
    }

    String playerData() throws IOException {
        return Files.readString(new File(dataFolder, "playerdata.yml").toPath());
    }
}
