/*
 * Tests of message sessions. They cover opening a session from the contact list, sending and
 * receiving through the server, walking sessions with the next command, closing one, and the text
 * encoding the client shares with the server. The tests expect history lines as the sender's name,
 * then the text indented by two spaces, newest first. getMessageSession takes a login and, as the
 * third test shows, creates a session that is not there yet.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MessageTest extends ChatTestSupport {
    @Test
    public void choosingAContactOpensItsSessionAndSendSendsNonBlankText() throws Exception {
        giveContacts("alice", "secret", "bob");
        OtherClient bob = new OtherClient("bob", "builder");
        loginAs("alice", "secret");
        await(() -> rows().equals(Arrays.asList("Bob Baker")));

        midlet.get_ContactListForm().setSelectedIndex(0, true);
        // SELECT_COMMAND is what a List delivers when an item is chosen.
        midlet.commandAction(List.SELECT_COMMAND, midlet.get_ContactListForm());
        MessageSession session = midlet.getMessageSession("bob");
        awaitCurrent(session.form);
        assertEquals("Bob Baker", session.form.getTitle());

        session.input.setString("  ");
        midlet.commandAction(midlet.get_sendMessageCommand(), session.form);
        assertEquals("", session.input.getString());
        // Whitespace-only text is cleared, but no history item is added, so the form keeps only
        // its input field.
        assertEquals(1, session.form.size());

        session.input.setString("Привет, Bob");
        midlet.commandAction(midlet.get_sendMessageCommand(), session.form);
        assertEquals("", session.input.getString());
        // The user's own messages are labelled "me".
        assertEquals("me\n  Привет, Bob\n", history(session));
        awaitRequest("alice SENDMESSAGE");
        // Exactly one SENDMESSAGE, so the blank send posted nothing.
        assertEquals(1, serverLog.stream().filter("<- alice SENDMESSAGE"::equals).count());
        // The server queued alice's message for bob, and the Cyrillic text survives both
        // encodings.
        assertTrue(bob.send("PING", "").contains("MESSAGE\r\nLogin: alice\r\nMessage: Привет, Bob\r\n"));
    }

    @Test
    public void receivedMessagesOpenTheSenderSessionNewestFirst() throws Exception {
        giveContacts("alice", "secret", "bob");
        loginAs("alice", "secret");
        OtherClient bob = new OtherClient("bob", "builder");
        // All three messages wait in alice's queue until her next request. Carol is not one of her
        // contacts, so her session shows the login "carol".
        bob.send("SENDMESSAGE", "Login: alice\r\nMessage: Здравствуй\r\n");
        bob.send("SENDMESSAGE", "Login: alice\r\nMessage: again\r\n");
        new OtherClient("carol", "singer").send("SENDMESSAGE", "Login: alice\r\nMessage: hi\r\n");

        midlet.protocol.sendPing();
        // One session per sender, in order of arrival: bob's first.
        await(() -> midlet.messageSessions.size() == 2);
        MessageSession fromBob = (MessageSession) midlet.messageSessions.elementAt(0);
        MessageSession fromCarol = (MessageSession) midlet.messageSessions.elementAt(1);
        assertEquals("Bob Baker", fromBob.form.getTitle());
        // Newest first: "again" above "Здравствуй".
        assertEquals("Bob Baker\n  again\nBob Baker\n  Здравствуй\n", history(fromBob));
        await(() -> "carol\n  hi\n".equals(history(fromCarol)));
        // The session that received last becomes the current screen.
        awaitCurrent(fromCarol.form);
    }

    @Test
    public void nextWalksTheSessionsAndCloseEndsOne() throws Exception {
        MessageSession bob = midlet.getMessageSession("bob");
        MessageSession carol = midlet.getMessageSession("carol");
        // From the list, next opens the first session; from the last session it goes back to the
        // list.
        midlet.commandAction(midlet.get_nextContactCommand(), midlet.get_ContactListForm());
        awaitCurrent(bob.form);
        midlet.commandAction(midlet.get_nextMessageCommand(), bob.form);
        awaitCurrent(carol.form);
        midlet.commandAction(midlet.get_nextMessageCommand(), carol.form);
        awaitCurrent(midlet.get_ContactListForm());

        midlet.commandAction(midlet.get_closeMessageCommand(), bob.form);
        awaitCurrent(midlet.get_ContactListForm());
        assertEquals(Arrays.asList(carol), midlet.messageSessions);
    }

    @Test
    public void theTextEncodingRoundTripsWithOneByteBelow256AndThreeAbove() {
        for (String text : new String[]{"hi", "Grüße", "Привет", "a Ж b"}) {
            byte[] bytes = midlet.encodeString(text);
            assertEquals(text, midlet.decodeString(bytes, 0, bytes.length));
        }
        // Chars below 256 take one byte and others three: "Grüße" has 5 such chars and gives 5
        // bytes, and "a Ж b" gives 4 + 3 = 7.
        assertEquals(2, midlet.encodeString("hi").length);
        assertEquals(5, midlet.encodeString("Grüße").length);
        assertEquals(7, midlet.encodeString("a Ж b").length);
        // a truncated three-byte char falls back to the bytes at the offset
        assertEquals("AB\0", midlet.decodeString(new byte[]{'x', 'x', 'A', 'B', 0}, 2, 3));
    }
}
