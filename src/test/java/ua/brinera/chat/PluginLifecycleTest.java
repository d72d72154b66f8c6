/*
 * Checks setup and lifecycle: default files on enable, player data saved on disable, the Vault
 * chat hook, reloading of config, language and player data, language fallback, and which commands
 * the console may run. VaultChat is a fixed Vault provider whose prefix and suffix carry colour
 * codes that got() strips.
 */
package ua.brinera.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.milkbowl.vault.chat.Chat;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends ChatTestBase {

    public static class VaultChat extends Chat {
        @Override
        public String getName() {
            return "Test";
        }

        @Override
        public String getPlayerPrefix(Player player) {
            return "&c[Admin] ";
        }

        @Override
        public String getPlayerSuffix(Player player) {
            return " &7*";
        }
    }

    @Test
    void enableWritesDefaultFilesAndDisableSavesPlayerData() throws Exception {
        start("strikepractice.chat_modes.save_mode", false);
        for (String name : new String[] {"config.yml", "lang/uk.yml", "lang/en.yml", "lang/fr.yml", "playerdata.yml"}) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        say(alice, "/chatarena");
        assertFalse(playerData().contains("arena"));
        server.disablePlugins();
        assertTrue(playerData().contains("chat_mode: arena"));
    }

    @Test
    void vaultChatIsHookedOnlyWithTheVaultPlugin() throws Exception {
        // With both the service and a plugin named Vault present, the prefix and suffix wrap the
        // name, and the colours are stripped on reading.
        server.getServicesManager().register(Chat.class, new VaultChat());
        server.getPluginManager().addPlugin("Vault", new Plugin() { });
        start("format.use_vault_suffix", true);
        say(alice, "hi");
        assertEquals("[Л] [Admin] Alice *: hi", got(bob));

        // The same folder is reused, so use_vault_suffix stays true. With only the service and no
        // Vault plugin, no prefix is expected.
        newServer();
        server.getServicesManager().register(Chat.class, new VaultChat());
        start();
        say(alice, "hi");
        assertEquals("[Л] Alice: hi", got(bob));
    }

    @Test
    void reloadAppliesNewConfigLanguageAndPlayerData() throws Exception {
        start();
        say(alice, "/exchatreload");
        assertEquals("У вас немає прав на цю команду.", got(alice));

        configure("chat.global_symbol", "#");
        // These files are replaced while the plugin runs. Only the op's reload below brings in the
        // new prefix, the # symbol and Bob's ignore entry for Alice's UUID.
        Files.writeString(new File(dataFolder, "lang/uk.yml").toPath(), "global_prefix: '[GLOBAL]'\n");
        Files.writeString(new File(dataFolder, "playerdata.yml").toPath(),
                "players:\n  " + bob.getUniqueId() + ":\n    ignores: ['" + alice.getUniqueId() + "']\n");
        alice.op = true;
        say(alice, "/exchatreload");
        assertEquals("[ExclamationChat] Конфіг перезавантажено.", got(alice));
        say(bob, "/ignore list");
        assertEquals("Ви ігноруєте: Alice", got(bob));
        say(alice, "#far");
        assertEquals("[GLOBAL] Alice: far", got(carol));
    }

    @Test
    void languageFileIsChosenWithFallbackToUkrainianThenDefault() throws Exception {
        start("language", "en");
        say(alice, "/msg Nobody hi");
        assertEquals("Player Nobody not found.", got(alice));

        // en.yml lacks the not-found text, so it comes from uk.yml with %target% filled in.
        Files.writeString(new File(dataFolder, "lang/en.yml").toPath(), "local_prefix: '[L]'\n");
        Files.writeString(new File(dataFolder, "lang/uk.yml").toPath(), "msg_player_not_found: 'UK %target%'\n");
        reload();
        say(alice, "/msg Nobody hi");
        assertEquals("UK Nobody", got(alice));

        // With an empty uk.yml, the test expects the default Ukrainian text.
        Files.writeString(new File(dataFolder, "lang/uk.yml").toPath(), "");
        reload();
        say(alice, "/msg Nobody hi");
        assertEquals("Гравець Nobody не знайдений.", got(alice));
    }

    @Test
    void consoleCanReloadButNotUsePlayerCommands() throws Exception {
        start();
        // consoleGot() empties the console buffer, so each command is checked against only its own
        // refusal.
        for (String command : new String[] {"msg Bob hi", "reply hi", "ignore Bob", "chatspy", "town hi", "staff hi",
                "chatglobal", "chatarena"}) {
            console(command);
            assertEquals("Цю команду може виконувати тільки гравець.", consoleGot(), command);
        }
        console("exchatreload");
        assertEquals("[ExclamationChat] Конфіг перезавантажено.", consoleGot());
    }
}
