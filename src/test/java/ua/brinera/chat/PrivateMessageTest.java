/*
 * Tests private messages, reply tracking, the ignore list and ChatSpy. /reply goes to whoever last
 * exchanged a message with the sender. The ignore list survives restart(), and ChatSpy shows a
 * permitted player private, local and staff lines not sent to them.
 */
package ua.brinera.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PrivateMessageTest extends ChatTestBase {

    @Test
    void msgAndReplyGoBothWays() throws Exception {
        start();
        say(alice, "/msg Bob hey there");
        assertEquals("[Я -> Bob] hey there", got(alice));
        assertEquals("[Alice -> Я] hey there", got(bob));
        assertEquals("[PM] Alice -> Bob: hey there", consoleGot());
        say(bob, "/reply yo");
        assertEquals("[Bob -> Я] yo", got(alice));
        say(alice, "/reply again");
        // Bob's buffer also holds the echo of his own reply.
        assertEquals("[Я -> Alice] yo\n[Alice -> Я] again", got(bob));
    }

    @Test
    void msgAndReplyErrors() throws Exception {
        start();
        // Four errors in order: no text, an unknown player, messaging oneself, and no one to reply
        // to yet.
        say(alice, "/msg Bob");
        say(alice, "/msg Nobody hi");
        say(alice, "/msg Alice hi");
        say(alice, "/reply hi");
        assertEquals("Використання: /msg <нік> <повідомлення> або /reply <повідомлення>\n"
                + "Гравець Nobody не знайдений.\n"
                + "Не можна писати приватні повідомлення самому собі чи ігнорувати самого себе.\n"
                + "Нікому відповідати: ви ще нікому не писали або гравець не в мережі.", got(alice));
        say(alice, "/msg Bob hi");
        server.leave(bob);
        // Clears the echo of the /msg. Once Bob leaves, /reply finds no partner online.
        got(alice);
        say(alice, "/reply hi");
        assertEquals("Нікому відповідати: ви ще нікому не писали або гравець не в мережі.", got(alice));
    }

    @Test
    void ignoreListBlocksMessagesAndSurvivesRestart() throws Exception {
        start();
        say(bob, "/ignore Alice");
        assertEquals("Гравця Alice додано до списку ігнору.", got(bob));
        say(alice, "/msg Bob hi");
        assertEquals("Гравець Bob ігнорує вас, повідомлення не доставлено.", got(alice));
        assertEquals("", got(bob));

        // Restart reloads the plugin from the same data folder, so the ignore entry comes back.
        restart();
        say(bob, "/ignore list");
        assertEquals("Ви ігноруєте: Alice", got(bob));
        say(bob, "/ignore remove Alice");
        assertEquals("Гравця Alice видалено зі списку ігнору.", got(bob));
        say(alice, "/msg Bob hi");
        assertEquals("[Alice -> Я] hi", got(bob));
    }

    @Test
    void ignoreErrorsAndReplyToIgnoringPlayer() throws Exception {
        start();
        say(bob, "/ignore");
        say(bob, "/ignore list");
        say(bob, "/ignore Bob");
        say(bob, "/ignore remove Carol");
        say(bob, "/ignore Carol");
        // Lower-case carol is expected to count as a duplicate, so names match regardless of case.
        say(bob, "/ignore carol");
        assertEquals("Використання: /ignore <нік | list | remove <нік>>\n"
                + "Ваш список ігнору порожній.\n"
                + "Не можна писати приватні повідомлення самому собі чи ігнорувати самого себе.\n"
                + "Гравця Carol немає у вашому списку ігнору.\n"
                + "Гравця Carol додано до списку ігнору.\n"
                + "Гравець Carol вже є у вашому списку ігнору.", got(bob));
        say(bob, "/msg Carol hi");
        got(carol);
        // Bob ignoring Carol does not stop him messaging her, but her reply to him is refused.
        say(carol, "/reply hi");
        assertEquals("Гравець Bob ігнорує вас, повідомлення не доставлено.", got(carol));
    }

    @Test
    void chatSpySeesWhatItDidNotGet() throws Exception {
        // spy.enable_global is on. Carol, 1000 blocks away, sees the PM, local and staff lines
        // tagged SPY, while the global line she receives anyway arrives once in its normal form.
        start("spy.enable_global", true);
        say(carol, "/chatspy");
        assertEquals("У вас немає прав використовувати цю команду.", got(carol));
        carol.granted.add("exclamationchat.spy");
        say(carol, "/chatspy");
        assertEquals("Режим ChatSpy увімкнено.", got(carol));

        say(alice, "/msg Bob psst");
        say(alice, "near");
        bob.granted.add("exclamationchat.staff.send");
        say(bob, "/staff secret");
        say(alice, "!all");
        assertEquals("[SPY PM] Alice -> Bob: psst\n[SPY L] Alice: near\n[SPY STAFF] Bob: secret\n[Г] Alice: all",
                got(carol));

        say(carol, "/chatspy");
        assertEquals("Режим ChatSpy вимкнено.", got(carol));
        say(alice, "near");
        assertEquals("", got(carol));
    }
}
