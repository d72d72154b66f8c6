/*
 * Tests ordinary chat: local and global delivery, line formatting, colour codes, Streamotes
 * filtering, antispam, mentions, world and area limits, and the Essentials mute. Each test starts
 * the plugin with its settings, sends lines and compares what players or the console received.
 * got() empties a buffer, so a later check sees only newer lines, while reading messages directly
 * keeps colour codes.
 */
package ua.brinera.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class ChatTest extends ChatTestBase {

    /**
     * Fake mute source. getUser builds a fresh User on each call, muted when the player's exact
     * name is in the set.
     */
    public static class Essentials implements Plugin {
        public final Set<String> muted = new HashSet<>();

        public User getUser(Player player) {
            return new User(muted.contains(player.getName()));
        }
    }

    public record User(boolean isMuted) {
    }

    @Test
    void localChatReachesPlayersInRadiusOfTheSameWorld() throws Exception {
        start();
        // Dave stands on Alice's exact coordinates but in another world, so the world alone keeps
        // him out.
        Player dave = server.join("Dave", "nether", 0, 64, 0);
        say(alice, "hello");
        assertEquals("[Л] Alice: hello", got(alice));
        assertEquals("[Л] Alice: hello", got(bob));
        assertEquals("", got(carol) + got(dave));
        assertEquals("[Л] Alice: hello (локальний)", consoleGot());

        say(carol, "anyone?");
        assertEquals("[Л] Carol: anyone?\nПоруч нікого немає, ніхто не почув ваше повідомлення.", got(carol));
    }

    @Test
    void formatSettingsBuildTheLine() throws Exception {
        // A 5000-block radius brings Carol, 1000 blocks away, into range. The raw line is the
        // prefix §8[P] , then §aAlice and ' > ' from the format, then §7hi.
        start("format.default_prefix", "&8[P] ", "format.name_color", "&a", "format.message_color", "&7",
                "format.local_format", "%name% > %message%", "chat.local_radius", 5000);
        say(alice, "hi");
        assertEquals(List.of("§8[P] §aAlice > §7hi"), carol.messages);
    }

    @Test
    void disabledLocalChatIsLeftToTheServer() throws Exception {
        start("chat.enable_local", false);
        say(alice, "hi");
        assertEquals("<Alice> hi", got(carol));
    }

    @Test
    void globalChatReachesEveryone() throws Exception {
        start();
        say(alice, "!hi all");
        assertEquals("[Г] Alice: hi all", got(carol));
        assertEquals("[Г] Alice: hi all", got(bob));
        assertEquals("[Г] Alice: hi all (глобальний)", consoleGot());
    }

    @Test
    void globalChatPermissionAndDisabledGlobal() throws Exception {
        start("chat.require_global_permission", true, "chat.global_permission", "test.global");
        say(alice, "!hi");
        assertEquals("У вас немає прав писати в глобальний чат.", got(alice));
        assertEquals("", got(carol));
        alice.granted.add("test.global");
        say(alice, "!hi");
        assertEquals("[Г] Alice: hi", got(carol));

        // With global chat off, the '!' line is expected as local chat without the '!'. Far-off
        // Carol gets nothing, and Bob's buffer holds both versions.
        configure("chat.enable_global", false);
        reload();
        say(alice, "!hi");
        assertEquals("", got(carol));
        assertEquals("[Г] Alice: hi\n[Л] Alice: hi", got(bob));
    }

    @Test
    void colourCodesAreTranslatedOnlyWithPermission() throws Exception {
        start();
        alice.granted.addAll(List.of("exclamationchat.colors.basic", "exclamationchat.colors.hex"));
        say(alice, "&cred &#123456hex");
        // Trace: &c becomes §c, and &#123456 becomes §x followed by §1 through §6, one § per hex
        // digit, all after the message colour §f.
        assertTrue(bob.messages.get(0).endsWith(": §f§cred §x§1§2§3§4§5§6hex"), bob.messages.get(0));
        say(bob, "&cred &#123456hex");
        // Index 1 is used because Alice's own line comes first. Bob has no colour nodes, so both
        // codes are removed.
        assertTrue(alice.messages.get(1).endsWith(": §fred hex"), alice.messages.get(1));
    }

    @Test
    void colourSettingsStripOrBlock() throws Exception {
        start("colors.allow_hex_colors", false);
        alice.op = true;
        say(alice, "&cred &#123456hex");
        assertTrue(bob.messages.get(0).endsWith(": §f§cred hex"), bob.messages.get(0));
        got(bob);

        configure("colors.allow_message_colors", false);
        reload();
        say(alice, "&cred");
        assertTrue(bob.messages.get(0).endsWith(": §fred"), bob.messages.get(0));
        got(bob);

        // Blocking mode refuses Bob's coloured line outright. got(alice) first drops her earlier
        // echo, so the empty check below only covers Bob's line.
        configure("colors.allow_message_colors", true, "colors.block_message_if_no_permission", true);
        reload();
        got(alice);
        say(bob, "&cred");
        assertEquals("У вас немає прав використовувати кольори в чаті.", got(bob));
        assertEquals("", got(alice));
    }

    @Test
    void streamotesAreCutOut() throws Exception {
        start();
        // The :smile: code and the surrogate-pair emoji are removed and the leftover spaces
        // collapse, giving 'hi there'.
        say(bob, "hi :smile: there \uD83D\uDE00");
        assertEquals("[Л] Bob: hi there", got(alice));
    }

    @Test
    void streamotesBlockAndBypass() throws Exception {
        start("filters.streamotes.block_message", true);
        say(bob, "hi :smile:");
        assertEquals("Ви не можете використовувати емодзі або Streamotes-коди в чаті.", got(bob));
        assertEquals("", got(alice));
        bob.granted.add("exclamationchat.bypass.streamotes");
        say(bob, "hi :smile:");
        assertEquals("[Л] Bob: hi :smile:", got(alice));
    }

    @Test
    void antispamRefusesFastMessagesInChatAndCommands() throws Exception {
        // These settings are passed after start()'s own antispam.enabled false, so they win. A
        // 60-second interval makes every later line too fast.
        start("antispam.enabled", true, "antispam.min_interval_ms", 60000);
        say(alice, "one");
        say(alice, "two");
        say(alice, "/msg Bob three");
        say(alice, "/reply four");
        say(alice, "/town five");
        // Granting staff.send means /staff is expected to get the antispam refusal rather than a
        // permission error.
        alice.granted.add("exclamationchat.staff.send");
        say(alice, "/staff six");
        assertEquals("[Л] Alice: one", got(bob));
        // One echo, then five refusals: two, /msg, /reply, /town and /staff.
        assertEquals("[Л] Alice: one" + "\nВи пишете занадто швидко, зачекайте трохи.".repeat(5), got(alice));
        alice.granted.add("exclamationchat.bypass.antispam");
        say(alice, "seven");
        assertEquals("[Л] Alice: seven", got(bob));
    }

    @Test
    void mentionIsColouredAndSoundedForTheMentionedPlayer() throws Exception {
        start();
        say(alice, "hi bob!");
        // Lower-case bob matches Bob. His copy wraps the name in §d and §r, Alice's own copy stays
        // plain, and only Bob hears the sound.
        assertTrue(bob.messages.get(0).endsWith("hi §dbob§r!"), bob.messages.get(0));
        assertTrue(alice.messages.get(0).endsWith("§fhi bob!"), alice.messages.get(0));
        assertEquals(List.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), bob.sounds);
        assertEquals(List.of(), alice.sounds);
    }

    @Test
    void mentionNeedsTheWholeNameOrAt() throws Exception {
        start();
        say(alice, "hi Bobby");
        assertEquals(List.of(), bob.sounds);
        configure("mentions.require_at", true);
        reload();
        // With require_at on, neither bare Bob nor @Bobby counts. The sound list is never cleared,
        // so one entry after @Bob means exactly one ping.
        say(alice, "hi Bob @Bobby");
        assertEquals(List.of(), bob.sounds);
        say(alice, "hi @Bob");
        assertEquals(List.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), bob.sounds);
    }

    @Test
    void pluginChatOnlyInEnabledWorldsAndAreas() throws Exception {
        start("worlds.mode", "whitelist", "worlds.list", List.of("lobby"));
        say(alice, "hi");
        assertEquals("<Alice> hi", got(bob));

        // Blacklisting lobby re-enables world. With areas on, Alice at the origin is expected
        // inside an area, while Carol at x=1000 is left to the server's plain format.
        configure("worlds.mode", "blacklist", "areas.enabled", true);
        reload();
        say(alice, "hi");
        assertEquals("[Л] Alice: hi", got(bob));
        say(carol, "outside");
        assertEquals("<Carol> outside", got(bob));
    }

    @Test
    void areaRulesBlockBypassAndBlacklist() throws Exception {
        start("areas.enabled", true, "areas.outside_action", "block");
        say(carol, "hi");
        say(carol, "/town hi");
        assertEquals("Цей чат тут недоступний.\nЦей чат тут недоступний.", got(carol));
        carol.granted.add("exclamationchat.bypass.areas");
        say(carol, "!hi");
        assertEquals("[Г] Carol: hi", got(bob));

        configure("areas.mode", "blacklist");
        reload();
        say(alice, "hi");
        assertEquals("[Г] Carol: hi\nЦей чат тут недоступний.", got(alice));
        assertEquals("", got(bob));
    }

    @Test
    void essentialsMuteStopsChatAndCommands() throws Exception {
        Essentials essentials = new Essentials();
        essentials.muted.add("Alice");
        server.getPluginManager().addPlugin("Essentials", essentials);
        start();
        alice.op = true;
        // Alice is op, so each line is expected to fail only on the mute. The third argument names
        // the failing line.
        for (String line : new String[] {"hi", "/msg Bob hi", "/reply hi", "/town hi", "/staff hi"}) {
            say(alice, line);
            assertEquals("Ви зам’ючені й не можете писати в чат.", got(alice), line);
        }
        assertEquals("", got(bob));
        say(bob, "hi");
        assertEquals("[Л] Bob: hi", got(alice));
    }
}
