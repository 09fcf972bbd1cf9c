/*
 * Tests of logging in and out against the server. They cover a failed ENTER, logout and exit
 * sending QUIT, the timer's ping, and logging in again once the server has lost the session. Where
 * the exact request sequence matters, serverLog is compared whole. There "?" marks a request whose
 * uid the server has no session for.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SessionTest extends ChatTestSupport {
    @Test
    public void wrongPasswordStaysOnTheLoginFormAndTheRightOneConnects() throws Exception {
        login("alice", "wrong");
        await(() -> "Not Connected".equals(midlet.get_LoginForm().getTitle()));
        awaitCurrent(midlet.get_LoginForm());

        loginAs("alice", "secret");
        assertEquals("Connected", midlet.get_ContactListForm().getTitle());
        // Each attempt asks for a new uid and then ENTERs, both logged as "?". Only after the
        // second ENTER succeeds is GETCONTACTS logged under alice.
        assertEquals(Arrays.asList("<- ? UID 0.1", "<- ? ENTER", "<- ? UID 0.1", "<- ? ENTER", "<- alice GETCONTACTS"),
                serverLog);
    }

    @Test
    public void logoutQuitsAndContactsSeeStatus0() throws Exception {
        OtherClient bob = new OtherClient("bob", "builder");
        bob.send("ADDCONTACT", "Login: alice\r\n");
        loginAs("alice", "secret");
        // Bob lists alice, so her login queued "STATUS 4" for bob, which his PING reply carries.
        assertTrue(bob.send("PING", "").contains("STATUS 4\r\nalice\r\n"));

        midlet.commandAction(midlet.get_logoutCommand(), midlet.get_ContactListForm());
        awaitRequest("alice QUIT");
        assertEquals("Not Connected", midlet.get_LoginForm().getTitle());
        awaitCurrent(midlet.get_LoginForm());
        // Alice has no other session, so QUIT queues "STATUS 0" for bob.
        assertTrue(bob.send("PING", "").contains("STATUS 0\r\nalice\r\n"));
    }

    @Test
    public void theTimerPingsAndActsOnTheReply() throws Exception {
        giveContacts("alice", "secret", "bob");
        loginAs("alice", "secret");
        await(() -> rows().equals(Arrays.asList("Bob Baker")));
        // Bob comes online after alice's list loaded him with status 0, so only a later ping can
        // bring his status 4.
        new OtherClient("bob", "builder");

        // a message sent or received just now makes the timer ping every 50 ticks
        midlet.lastMessageTick = midlet.tick;
        awaitRequest("alice PING");
        // The timer's PING reply carries bob's status, and the row takes icon 4.
        await(() -> midlet.get_ContactListForm().getImage(0) == midlet.images.elementAt(4));
    }

    @Test
    public void aForgottenUidMakesTheClientLogInAgain() throws Exception {
        loginAs("alice", "secret");
        // The new server has no sessions, so alice's uid is unknown and PING is answered with
        // RECONNECT. The log, cleared by startServer, then shows a fresh UID, ENTER and
        // GETCONTACTS.
        restartServer();
        midlet.protocol.sendPing();
        awaitRequest("alice GETCONTACTS");
        assertEquals(Arrays.asList("<- ? PING", "<- ? UID 0.1", "<- ? ENTER", "<- alice GETCONTACTS"), serverLog);
        await(() -> "Connected".equals(midlet.get_ContactListForm().getTitle()));
    }

    @Test
    public void exitEndsTheMidletAndQuitsFirstWhenLoggedIn() throws Exception {
        midlet.commandAction(midlet.get_exitCommand(), midlet.get_LoginForm());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        midlet = startMidlet();
        loginAs("alice", "secret");
        midlet.commandAction(midlet.get_exitListCommand(), midlet.get_ContactListForm());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        awaitRequest("alice QUIT");
        // No QUIT arrived without a session: none from the first MIDlet, which never logged in,
        // and none repeated after alice's.
        assertFalse(serverLog.contains("<- ? QUIT"));
    }
}
