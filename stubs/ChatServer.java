/*
 * Stand-in for the chat server at chat-server.example (its webserv.php), which can't be had here:
 * a small working replacement written from what the client sends and reads. The accounts come from
 * stubs/accounts.txt (login, password, display name a line); sessions, contacts and queued messages
 * live in memory. Start it from the project root with "java stubs/ChatServer.java PORT" and point
 * the client at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT. It prints each request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatServer {
    static class User {
        String login;
        String password;
        String display;
        List<String> contacts = new ArrayList<>();
        ByteArrayOutputStream queue = new ByteArrayOutputStream();
    }

    private final Map<String, User> users = new HashMap<>();
    /** Logged-in users by the uid they entered with. */
    private final Map<String, User> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ChatServer chat = new ChatServer();
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] fields = line.trim().split(" ", 3);
            if (fields.length == 3) {
                User user = new User();
                user.login = fields[0];
                user.password = fields[1];
                user.display = fields[2];
                chat.users.put(user.login, user);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/webserv.php", chat::handle);
        server.start();
        System.out.println("ChatServer listening on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        synchronized (this) {
            reply = answer(decode(exchange.getRequestBody().readAllBytes()));
        }
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] answer(String request) throws IOException {
        String command = request.split("\r\n", 2)[0];
        String uid = header(request, "Uid");
        User user = sessions.get(uid);
        System.out.println("<- " + (user == null ? "?" : user.login) + " " + command);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (command.startsWith("UID")) {
            put(out, "UID\r\nUid: " + UUID.randomUUID() + "\r\n");
        } else if (command.equals("ENTER")) {
            user = users.get(header(request, "Login"));
            if (user == null || !user.password.equals(header(request, "Password"))) {
                user = null;
                put(out, "ENTER FAILED\r\n");
            } else {
                sessions.put(uid, user);
                put(out, "ENTER OK\r\n");
                tellWatchers(user, 4);
            }
        } else if (user == null) {
            put(out, "RECONNECT\r\n");
        } else if (command.equals("GETCONTACTS")) {
            for (String login : user.contacts) {
                put(out, contact(users.get(login)));
            }
        } else if (command.equals("ADDCONTACT")) {
            User contact = users.get(header(request, "Login"));
            if (contact != null && contact != user) {
                if (!user.contacts.contains(contact.login)) {
                    user.contacts.add(contact.login);
                }
                put(out, contact(contact));
            }
        } else if (command.equals("REMOVECONTACT")) {
            user.contacts.remove(header(request, "Login"));
        } else if (command.equals("SENDMESSAGE")) {
            User to = users.get(header(request, "Login"));
            if (to != null) {
                put(to.queue, "MESSAGE\r\nLogin: " + user.login + "\r\nMessage: " + header(request, "Message") + "\r\n");
            }
        } else if (command.equals("QUIT")) {
            sessions.remove(uid);
            if (!sessions.containsValue(user)) {
                tellWatchers(user, 0);
            }
            user = null;
        }
        if (user != null) {
            user.queue.writeTo(out);
            user.queue.reset();
        }
        return out.toByteArray();
    }

    /** Queues the user's new status for every online user who lists them. */
    private void tellWatchers(User user, int status) throws IOException {
        for (User watcher : new HashSet<>(sessions.values())) {
            if (watcher.contacts.contains(user.login)) {
                put(watcher.queue, "STATUS " + status + "\r\n" + user.login + "\r\n");
            }
        }
    }

    private String contact(User contact) {
        return "ADDCONTACT\r\nLogin: " + contact.login + "\r\nDisplay: " + contact.display
                + "\r\nStatus: " + (sessions.containsValue(contact) ? 4 : 0) + "\r\n";
    }

    private static String header(String request, String name) {
        for (String line : request.split("\r\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2);
            }
        }
        return "";
    }

    /** One message of a reply: its encoded length in decimal, CR LF, then the encoded bytes. */
    private static void put(ByteArrayOutputStream out, String message) throws IOException {
        byte[] bytes = encode(message);
        out.write((bytes.length + "\r\n").getBytes("ISO-8859-1"));
        out.write(bytes);
    }

    /** The client's text encoding: a char below 256 is one byte, any other a 0 byte, then high and low byte. */
    private static byte[] encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            if (c > 0 && c < 256) {
                out.write(c);
            } else {
                out.write(0);
                out.write(c >> 8);
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    private static String decode(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0 && i + 2 < bytes.length) {
                text.append((char) (((bytes[i + 1] & 0xff) << 8) | (bytes[i + 2] & 0xff)));
                i += 2;
            } else {
                text.append((char) (bytes[i] & 0xff));
            }
        }
        return text.toString();
    }
}
