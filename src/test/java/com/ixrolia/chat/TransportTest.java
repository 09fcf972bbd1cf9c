/*
 * Checks the Protocol mode built with false, where the client receives server messages as UDP
 * datagrams. Two MESSAGE datagrams are sent to loopback port 5060, and each must open its sender's
 * session with the text in it. Neither sender is a contact, so each history shows the sender's
 * login.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class TransportTest extends ChatTestSupport {
    @Test
    public void transportModeKeepsReceivingTheServersDatagrams() throws Exception {
        Protocol transport = new Protocol(false);
        // Built with false, the protocol reports direct as false.
        assertFalse(transport.direct);
        try (DatagramSocket server = new DatagramSocket()) {
            for (String from : new String[]{"bob", "carol"}) {
                // Encoded as the server encodes, since the client decodes datagrams the same way.
                byte[] message = midlet.encodeString("MESSAGE\r\nLogin: " + from + "\r\nMessage: hi from " + from + "\r\n");
                server.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), 5060));
            }
            // Waits for both sessions and both histories, because each datagram fills its session
            // separately.
            await(() -> midlet.messageSessions.size() == 2
                    && history((MessageSession) midlet.messageSessions.elementAt(0)).length() > 0
                    && history((MessageSession) midlet.messageSessions.elementAt(1)).length() > 0);
        } finally {
            // As destroyApp does, so the receiving thread stops when its connection closes
            transport.transport.protocol = null;
            transport.transport.connection.close();
        }
        // The two datagrams are handled on two threads, so their sessions may come in either order
        assertEquals("bob\n  hi from bob\n", history(midlet.getMessageSession("bob")));
        assertEquals("carol\n  hi from carol\n", history(midlet.getMessageSession("carol")));
    }
}
