/*
 * Tests of start-up. They check the login form's labels and that the login and password typed on
 * Ok are kept in the "ixrolia_keys" record store and shown again after a restart. They also check
 * that the timer still ticks after a pause and resume.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends ChatTestSupport {
    @Test
    public void loginFormShowsTheSavedLoginAndOkSavesWhatWasTyped() throws Exception {
        Form form = (Form) current();
        assertEquals("Login Ixrolia", form.getTitle());
        assertEquals("User Name:", form.get(0).getLabel());
        assertEquals("Password:", form.get(1).getLabel());
        assertTrue(((StringItem) form.get(2)).getText().startsWith("If you do not have a Ixrolia account please register"));

        // A login unique to this run, so a value saved by an earlier run cannot pass the test.
        String login = "user" + System.nanoTime();
        login(login, "pw" + login);
        // An effectively final copy for the lambda, since form is assigned again below.
        Form typed = form;
        // Waits until the attempt has finished before the MIDlet exits.
        await(() -> "Not Connected".equals(typed.getTitle()));
        midlet.exitMIDlet();
        midlet = startMidlet();

        form = (Form) current();
        assertEquals(login, ((TextField) form.get(0)).getString());
        assertEquals("pw" + login, ((TextField) form.get(1)).getString());
        RecordStore keys = RecordStore.openRecordStore("ixrolia_keys", false);
        // Record 1 holds the login and record 2 the password, as bytes.
        assertEquals(login, new String(keys.getRecord(1)));
        assertEquals("pw" + login, new String(keys.getRecord(2)));
        keys.closeRecordStore();
    }

    @Test
    public void resumeAfterPauseKeepsTheTimerRunning() throws Exception {
        // Calls the lifecycle methods the way the emulator would on a pause and resume.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        int tick = midlet.tick;
        await(() -> midlet.tick > tick);
        assertSame(midlet.get_LoginForm(), current());
    }
}
