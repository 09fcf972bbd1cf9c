/*
 * Unit tests of Protocol's static text helpers on messages shaped like the server's. Both
 * getHeaderValue and getLine are expected to give "" rather than null when nothing matches.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolTest {
    private static final String CONTACT = "ADDCONTACT\r\nLogin: bob\r\nDisplay: Bob Baker\r\nStatus: 4\r\n";

    @Test
    public void getHeaderValueFindsPresentAndLastHeadersOnly() {
        assertEquals("bob", Protocol.getHeaderValue(CONTACT, "Login"));
        assertEquals("Bob Baker", Protocol.getHeaderValue(CONTACT, "Display"));
        assertEquals("4", Protocol.getHeaderValue(CONTACT, "Status"));
        // A missing header, a name that only prefixes a header ("Log" against "Login"), and a
        // message with no headers all give "".
        assertEquals("", Protocol.getHeaderValue(CONTACT, "Message"));
        assertEquals("", Protocol.getHeaderValue(CONTACT, "Log"));
        assertEquals("", Protocol.getHeaderValue("ADDCONTACT", "Login"));
    }

    @Test
    public void getLineCountsFromTheCommandLine() {
        String status = "STATUS 0\r\nbob\r\ncarol\r\n";
        assertEquals("STATUS 0", Protocol.getLine(status, 0));
        assertEquals("bob", Protocol.getLine(status, 1));
        assertEquals("carol", Protocol.getLine(status, 2));
        assertEquals("", Protocol.getLine(status, 3));
    }
}
