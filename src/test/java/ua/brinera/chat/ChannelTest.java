/*
 * Tests the town, staff and arena channels. Each test registers a fake PlayerPassport or
 * StrikePractice plugin with the server's plugin manager, starts the plugin, then sends lines and
 * compares what each player and the console received. The fakes hold public, mutable state: a city
 * for each UUID, a fighter list and an FFA flag. Tests change that state after start(), and the
 * assertions show the change takes effect on the next message.
 */
package ua.brinera.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class ChannelTest extends ChatTestBase {

    /**
     * Fake city source. cities() returns the object itself, so a chained cities().getCityOf(uuid)
     * reads the same map. A player with no entry gets null, which is the no-city case in the town
     * rules test.
     */
    public static class PlayerPassport implements Plugin {
        public final Map<UUID, String> cities = new HashMap<>();

        public PlayerPassport cities() {
            return this;
        }

        public String getCityOf(UUID player) {
            return cities.get(player);
        }
    }

    /**
     * Fake fight source where membership in fighters decides both answers. getFight wraps the live
     * list and the current ffa flag in a new Fight on each call, and gives null for anyone not
     * fighting.
     */
    public static class StrikePractice implements Plugin {
        public final List<Player> fighters = new ArrayList<>();
        public boolean ffa;

        public boolean isInFight(Player player) {
            return fighters.contains(player);
        }

        public Fight getFight(Player player) {
            return fighters.contains(player) ? new Fight(fighters, ffa) : null;
        }
    }

    public record Fight(List<Player> getPlayers, boolean isFFA) {
    }

    private PlayerPassport passport() {
        PlayerPassport passport = new PlayerPassport();
        server.getPluginManager().addPlugin("PlayerPassport", passport);
        return passport;
    }

    @Test
    void townChannelReachesTheSameCityAndStaffChannelTheStaff() throws Exception {
        PlayerPassport passport = passport();
        start();
        passport.cities.put(alice.getUniqueId(), "Kyiv");
        // The city is lower case with a trailing space, yet Carol still receives the line, so city
        // names are expected to match regardless of case and surrounding spaces.
        passport.cities.put(carol.getUniqueId(), "kyiv ");
        passport.cities.put(bob.getUniqueId(), "Lviv");
        say(alice, "/town hello");
        assertEquals("[Kyiv] Alice: hello", got(carol));
        assertEquals("[Kyiv] Alice: hello", got(alice));
        assertEquals("", got(bob));
        assertEquals("[CHAN TOWN] [Kyiv] Alice: hello", consoleGot());

        say(alice, "/staff hi");
        assertEquals("У вас немає прав використовувати цю команду.", got(alice));
        bob.op = true;
        say(bob, "/staff hi");
        assertEquals("[STAFF] Bob: hi", got(bob));
        assertEquals("", got(alice) + got(carol));
    }

    @Test
    void townChannelCityRules() throws Exception {
        PlayerPassport passport = passport();
        start();
        // No city is set yet, so this line gets the no-city refusal. The bare /town below gets the
        // usage line, and both replies are read together.
        say(alice, "/town hi");
        say(alice, "/town");
        assertEquals("Ви не можете писати в міський чат, бо у вашому паспорті не вказано місто.\n"
                + "Використання: /town <повідомлення>", got(alice));

        passport.cities.put(alice.getUniqueId(), "Kyiv");
        // Carol has no city but holds the listen-all node. With the staff listen setting on, she
        // hears Kyiv chat while Bob does not.
        carol.granted.add("exclamationchat.town.listen.all");
        configure("integration.playerpassport.town_allow_staff_listen_all", true);
        reload();
        say(alice, "/town hi");
        assertEquals("[Kyiv] Alice: hi", got(carol));
        assertEquals("", got(bob));

        configure("integration.playerpassport.town_only_same_city", false, "channels.town.format", "%city%|%message%");
        reload();
        say(alice, "/town hi");
        assertEquals("Kyiv|hi", got(bob));

        configure("channels.town.enabled", false);
        reload();
        say(alice, "/town hi");
        assertTrue(got(alice).endsWith("Канал town вимкнено."));
    }

    @Test
    void arenaChatGoesToTheFightAndModesSwitchIt() throws Exception {
        StrikePractice practice = new StrikePractice();
        server.getPluginManager().addPlugin("StrikePractice", practice);
        start("strikepractice.enabled", true);
        // Carol is 1000 blocks away but fights beside Alice, so arena chat reaches her and not
        // nearby Bob.
        practice.fighters.addAll(List.of(alice, carol));

        say(alice, "gg");
        assertEquals("[Arena] Alice: gg", got(carol));
        assertEquals("", got(bob));
        assertEquals("[ARENA] Alice: gg", consoleGot());
        say(bob, "hi");
        assertEquals("<Bob> hi", got(carol));
        got(bob);

        say(alice, "/chatglobal");
        assertTrue(got(alice).endsWith("Ви перемкнулися на глобальний чат."));
        assertTrue(playerData().contains("chat_mode: global"));
        say(alice, "to all");
        // In global mode Bob gets the line, while Carol, still a fighter, is expected to get
        // nothing.
        assertEquals("[Г] Alice: to all", got(bob));
        assertEquals("", got(carol));
        say(alice, "/chatarena");
        say(alice, "gg");
        assertEquals("[Arena] Alice: gg", got(carol));

        practice.ffa = true;
        say(alice, "ffa");
        assertEquals("<Alice> ffa", got(bob));
    }
}
