/*
 * Unit tests of ContactList used without the MIDlet. Peers built by add are inserted, and the
 * tests check the resulting order, the index stored in each Peer, removal by position and lookup
 * that ignores case.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import unnamed.Peer;

public class ContactListTest {
    private final ContactList list = new ContactList();

    private Peer add(String displayName, int status) {
        Peer peer = new Peer();
        // The login is the lower-cased name, so "Bob" is found under "bob".
        peer.login = displayName.toLowerCase();
        peer.displayName = displayName;
        peer.status = status;
        list.addContact(peer);
        return peer;
    }

    private String order() {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < list.contacts.size(); i++) {
            Peer peer = (Peer) list.contacts.elementAt(i);
            // Each Peer's index must match its position after every insert and removal.
            assertEquals(i, peer.index);
            order.append(peer.displayName).append(' ');
        }
        return order.toString().trim();
    }

    @Test
    public void addContactPutsOnlineFirstThenAlphabeticalIgnoringCase() {
        add("carol", 0);
        add("Bob", 4);
        add("alice", 0);
        add("Dave", 4);
        add("ann", 2);
        // Any non-zero status sorts ahead of 0, but 2 and 4 are not ranked against each other:
        // ann(2), Bob(4), Dave(4), then alice(0), carol(0), each group by name ignoring case.
        assertEquals("ann Bob Dave alice carol", order());
    }

    @Test
    public void addContactWithoutStatusSortIsAlphabeticalOverAll() {
        list.sortByStatus = false;
        add("carol", 0);
        add("Bob", 4);
        add("alice", 0);
        add("ann", 2);
        assertEquals("alice ann Bob carol", order());
    }

    @Test
    public void removeContactRenumbersTheIndexesAfterIt() {
        add("ann", 4);
        add("Bob", 4);
        add("carol", 0);
        // Given a position, removeContact returns it once removed; a position past the end gives
        // -1.
        assertEquals(0, list.removeContact(0));
        assertEquals("Bob carol", order());
        assertEquals(-1, list.removeContact(5));
    }

    @Test
    public void findContactIgnoresCase() {
        Peer bob = add("Bob", 4);
        assertSame(bob, list.findContact("BOB"));
        assertNull(list.findContact("zed"));
    }
}
