/*
 * End-to-end tests of the contact list screen against the server. Accounts and contacts are set up
 * through OtherClient, then the MIDlet logs in, and the tests wait for rows that come from the
 * server's ADDCONTACT replies. Later status changes arrive as STATUS messages the server queues
 * and sends back in the reply to the client's next request. That is why the tests call sendPing
 * instead of waiting for the timer. The statuses helper maps each row's icon back to its index in
 * midlet.images.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContactTest extends ChatTestSupport {
    /** The status each row's icon stands for. */
    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (int i = 0; i < midlet.get_ContactListForm().size(); i++) {
            // indexOf gives -1 for an image that is not in images.
            statuses.add(midlet.images.indexOf(midlet.get_ContactListForm().getImage(i)));
        }
        return statuses;
    }

    @Test
    public void theListShowsOnlineContactsFirstInOrderWithTheirIcons() throws Exception {
        // Given in the order dave, carol, bob, so the sorted result below cannot just echo the
        // order given.
        giveContacts("alice", "secret", "dave", "carol", "bob");
        // Bob and dave log in before alice, so the server reports them with status 4 and carol
        // with 0.
        new OtherClient("bob", "builder");
        new OtherClient("dave", "diver");
        loginAs("alice", "secret");
        // Rows fill in as replies are handled, hence await. Display names come from the server's
        // accounts.
        await(() -> rows().equals(Arrays.asList("Bob Baker", "Dave Dunn", "Carol Cole")));
        assertEquals(Arrays.asList(4, 4, 0), statuses());
        for (int i = 0; i < 3; i++) {
            // The model's order must match the screen row for row.
            assertEquals(rows().get(i), midlet.contactList.getContact(i).displayName);
        }
    }

    @Test
    public void aStatusChangeMovesTheRowWithItsIcon() throws Exception {
        giveContacts("alice", "secret", "bob", "carol");
        loginAs("alice", "secret");
        await(() -> rows().equals(Arrays.asList("Bob Baker", "Carol Cole")));

        // Carol's login queues "STATUS 4" for alice's session, which reaches the client only with
        // the next reply.
        OtherClient carol = new OtherClient("carol", "singer");
        midlet.protocol.sendPing();
        // Carol moves above Bob and takes the online icon; Bob keeps icon 0.
        await(() -> rows().equals(Arrays.asList("Carol Cole", "Bob Baker")) && statuses().equals(Arrays.asList(4, 0)));

        // With no other carol session left, the server queues "STATUS 0" for alice.
        carol.send("QUIT", "");
        midlet.protocol.sendPing();
        await(() -> rows().equals(Arrays.asList("Bob Baker", "Carol Cole")) && statuses().equals(Arrays.asList(0, 0)));
    }

    @Test
    public void addContactSendsTheLoginAndCancelSendsNothing() throws Exception {
        loginAs("alice", "secret");
        midlet.commandAction(midlet.get_addContactCommand(), midlet.get_ContactListForm());
        awaitCurrent(midlet.get_addContactTextBox());
        midlet.get_addContactTextBox().setString("carol");
        // Cancel must send nothing; the count of exactly two ADDCONTACT requests below checks
        // this.
        midlet.commandAction(midlet.get_cancelAddContactCommand(), midlet.get_addContactTextBox());
        awaitCurrent(midlet.get_ContactListForm());

        for (String login : new String[]{"zed", "carol"}) {
            midlet.commandAction(midlet.get_addContactCommand(), midlet.get_ContactListForm());
            // The box opens empty each time, even after "carol" was typed and cancelled.
            assertEquals("", midlet.get_addContactTextBox().getString());
            midlet.get_addContactTextBox().setString(login);
            midlet.commandAction(midlet.get_okAddContactCommand(), midlet.get_addContactTextBox());
        }
        // Both adds reach the server, but only carol ends up as a row.
        await(() -> serverLog.stream().filter("<- alice ADDCONTACT"::equals).count() == 2
                && rows().equals(Arrays.asList("Carol Cole")));
    }

    @Test
    public void removeContactAsksFirstThenRemovesTheRowAndTheServersEntry() throws Exception {
        giveContacts("alice", "secret", "bob", "carol");
        loginAs("alice", "secret");
        await(() -> rows().equals(Arrays.asList("Bob Baker", "Carol Cole")));

        // Delete acts on the selected row, here Carol.
        midlet.get_ContactListForm().setSelectedIndex(1, true);
        midlet.commandAction(midlet.get_deleteContactCommand(), midlet.get_ContactListForm());
        awaitCurrent(midlet.get_DeleteContactForm());
        assertEquals("Carol Cole (carol) will be permanently deleted from your contact list.",
                midlet.get_deleteStringItem().getText());
        midlet.commandAction(midlet.get_cancelDeleteContactCommand(), midlet.get_DeleteContactForm());
        assertEquals(Arrays.asList("Bob Baker", "Carol Cole"), rows());

        // The selection is still on Carol from the cancelled attempt.
        midlet.commandAction(midlet.get_deleteContactCommand(), midlet.get_ContactListForm());
        midlet.commandAction(midlet.get_okDeleteContactCommand(), midlet.get_DeleteContactForm());
        awaitCurrent(midlet.get_ContactListForm());
        assertEquals(Arrays.asList("Bob Baker"), rows());
        assertEquals(1, midlet.contactList.contacts.size());
        awaitRequest("alice REMOVECONTACT");
        // A second alice session reads the server's list, which comes back as one ADDCONTACT
        // message per remaining contact.
        String contacts = new OtherClient("alice", "secret").send("GETCONTACTS", "");
        assertTrue(contacts.contains("Login: bob"));
        assertFalse(contacts.contains("Login: carol"));
    }
}
