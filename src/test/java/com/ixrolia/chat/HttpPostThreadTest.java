/*
 * Checks how HttpPostThread parses a reply made of length-prefixed messages. A local HttpServer
 * answers any request with the bytes in reply, and the proxy port is pointed at it. run() is
 * called directly, so parsing ends on the test thread before the contacts are read. Parsing is
 * expected to stop at the first length that is too large or not a number, keeping the messages
 * before it.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.HttpPostThread;
import unnamed.Peer;

public class HttpPostThreadTest extends ChatTestSupport {
    private byte[] reply;

    private static String contact(String login) {
        String message = "ADDCONTACT\r\nLogin: " + login + "\r\nDisplay: " + login + "\r\nStatus: 0\r\n";
        // Same framing as the server's put: decimal length, CRLF, message. The text is ASCII, so
        // the char count equals the byte count.
        return message.length() + "\r\n" + message;
    }

    private List<String> contacts() {
        List<String> logins = new ArrayList<>();
        for (Object contact : midlet.contactList.contacts) {
            logins.add(((Peer) contact).login);
        }
        return logins;
    }

    @Test
    public void parsingStopsAtABadOrOversizedLengthAndKeepsWhatCameBefore() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Reads the field when the request arrives, so each run sees the reply set just before
            // it.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Replaces setUp's proxy port; the host stays localhost.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // "999" claims more bytes than remain, so dave after it is dropped.
            reply = (contact("bob") + contact("carol") + "999\r\n" + contact("dave")).getBytes();
            new HttpPostThread("PING\r\n".getBytes(), midlet.protocol).run();
            assertEquals(List.of("bob", "carol"), contacts());

            // "x1" is not a number, so dave before it joins bob and carol, and eve is dropped.
            reply = (contact("dave") + "x1\r\n" + contact("eve")).getBytes();
            new HttpPostThread("PING\r\n".getBytes(), midlet.protocol).run();
            assertEquals(List.of("bob", "carol", "dave"), contacts());
        } finally {
            server.stop(0);
        }
    }
}
