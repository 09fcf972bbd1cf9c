/*
 * Each test runs against a fresh server process and a MIDlet started headless in MicroEmulator.
 * setUp starts the server first because its port is known only from the first line it prints, then
 * sets the proxy properties, then starts the MIDlet. A reader thread copies every later server
 * line into serverLog, which tests poll through awaitRequest. The helpers drive screens by calling
 * commandAction as a key press would, and OtherClient posts requests straight to the server to act
 * as a second user. tearDown exits the MIDlet only if it is still current, waits for any post in
 * flight, then kills the server.
 */
package com.ixrolia.chat;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.HttpPostThread;

/**
 * Starts the chat server replacement (stubs/ChatServer.java) and the MIDlet in MicroEmulator for
 * each test, the client pointed at the server by the JVM's proxy settings, and stops both after it.
 */
public abstract class ChatTestSupport {
    /** The requests the server took, as it prints them: "<- login COMMAND". */
    protected static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Parsed from the server's first output line. restartServer reuses it so the MIDlet's proxy
     * port still points at the new process.
     */
    protected static int port;
    /**
     * Only one server runs at a time; restartServer and tearDown replace or destroy this process.
     */
    private static Process server;
    protected IxroliaMIDP10 midlet;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server bind any free port, which it then prints.
        startServer(0);
        // Set before startMidlet so the MIDlet's HTTP posts reach this server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        midlet = startMidlet();
    }

    @After
    public void tearDown() throws Exception {
        // Skips a MIDlet the test has already ended, as SessionTest's exit test does.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.exitMIDlet();
        }
        // Lets a post that is still running finish before the server it talks to is destroyed.
        await(() -> !HttpPostThread.requestInProgress);
        server.destroy();
        // Waits until the process has really ended, so restartServer can bind the same port again.
        server.waitFor();
    }

    protected static void startServer(int serverPort) throws IOException {
        // Cleared per server, so tests that compare the whole log see only this server's requests.
        serverLog.clear();
        // Runs the single-file source with the JDK running the tests; the relative path means
        // tests must start in the project root. Stderr is merged so any startup error also reaches
        // the reader below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java",
                String.valueOf(serverPort)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = out.readLine();
        // The port is the text after the last space, so "ChatServer listening on port 51234" gives
        // 51234. If the process dies first, readLine gives null and this throws.
        port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
        // Runs until the stream ends when the process is destroyed; an IOException only ends the
        // loop.
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    serverLog.add(line);
                }
            } catch (IOException e) {
            }
        }).start();
    }

    protected static void restartServer() throws Exception {
        server.destroy();
        server.waitFor();
        startServer(port);
    }

    /**
     * Headless.main starts the MIDlet in file-backed record stores. With the system class loader,
     * the MIDlet's class is the one the test code sees, so the cast below works.
     */
    protected static IxroliaMIDP10 startMidlet() throws InterruptedException {
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", IxroliaMIDP10.class.getName()});
        IxroliaMIDP10 started = (IxroliaMIDP10) MIDletBridge.getCurrentMIDlet();
        // getCurrent stays null until the first screen has been shown.
        await(() -> started.getDisplay().getCurrent() != null);
        return started;
    }

    /** Types login and password into the login form and presses Ok. */
    protected void login(String login, String password) {
        midlet.get_txtLogin().setString(login);
        midlet.get_txtPassword().setString(password);
        midlet.commandAction(midlet.get_okCommand(), midlet.get_LoginForm());
    }

    /**
     * Returns only after the contact list is showing and the server has logged GETCONTACTS under
     * this login, so the session exists.
     */
    protected void loginAs(String login, String password) throws Exception {
        login(login, password);
        awaitCurrent(midlet.get_ContactListForm());
        awaitRequest(login + " GETCONTACTS");
    }

    /** Logs in as another client, adds the contacts to that account and quits again. */
    protected void giveContacts(String login, String password, String... contacts) throws IOException {
        // The server adds only existing accounts other than the user. The closing QUIT leaves the
        // account offline for others unless another session of it is open.
        OtherClient client = new OtherClient(login, password);
        for (String contact : contacts) {
            client.send("ADDCONTACT", "Login: " + contact + "\r\n");
        }
        client.send("QUIT", "");
    }

    protected Displayable current() {
        return midlet.getDisplay().getCurrent();
    }

    /** MicroEmulator shows a screen set current a moment later. */
    protected void awaitCurrent(Displayable screen) throws InterruptedException {
        await(() -> current() == screen);
    }

    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < midlet.get_ContactListForm().size(); i++) {
            rows.add(midlet.get_ContactListForm().getString(i));
        }
        return rows;
    }

    /** The messages a session shows, under the input field. */
    protected static String history(MessageSession session) {
        // Item 0 is the input field and item 1 the history text. A form with fewer than two items
        // has shown no message yet.
        return session.form.size() < 2 ? "" : ((StringItem) session.form.get(1)).getText();
    }

    protected static void awaitRequest(String request) throws InterruptedException {
        await(() -> serverLog.contains("<- " + request));
    }

    /**
     * Polls every 50 ms and fails the test after about 10 s. A condition that is already true
     * returns at once.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Another client on the same server, posting its requests the way HttpPostThread does. */
    protected class OtherClient {
        /**
         * The id the server handed out for UID. Every later request carries it so the server can
         * find the session.
         */
        private final String uid;

        OtherClient(String login, String password) throws IOException {
            String reply = post("UID 0.1\r\n");
            // The reply is length-prefixed, so for "…Uid: abc\r\n" the uid is the text between
            // "Uid: " and the last CRLF, "abc".
            uid = reply.substring(reply.indexOf("Uid: ") + 5, reply.lastIndexOf("\r\n"));
            // The ENTER reply is not checked. A wrong password leaves the uid without a session,
            // and the server answers later requests with RECONNECT.
            post("ENTER\r\nLogin: " + login + "\r\nPassword: " + password + "\r\nUid: " + uid + "\r\n");
        }

        /** Sends the command with its headers and this client's uid, and returns the decoded reply. */
        String send(String command, String headers) throws IOException {
            // Each header in headers must already end with CRLF; the uid is added as the last
            // header.
            return post(command + "\r\n" + headers + "Uid: " + uid + "\r\n");
        }

        private String post(String request) throws IOException {
            // Goes straight to the server's port instead of through the http.proxy settings made
            // for the MIDlet.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/webserv.php")
                    .openConnection(Proxy.NO_PROXY);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // Encoded the way the MIDlet encodes, because the server decodes every body that
                // way.
                out.write(midlet.encodeString(request));
            }
            byte[] reply = connection.getInputStream().readAllBytes();
            // Length prefixes stay in the decoded text, so callers search it with contains.
            return midlet.decodeString(reply, 0, reply.length);
        }
    }
}
