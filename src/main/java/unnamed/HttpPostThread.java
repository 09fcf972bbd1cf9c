/*
 * Sends one binary POST to a fixed chat server URL on its own thread and feeds the reply, split
 * into length-prefixed strings, to the protocol one string at a time. A class-wide flag, set under
 * the class lock and cleared in the finally block, lets only one post run its request at a time;
 * the others wait and recheck. The body is read whole before any string is decoded.
 */
package unnamed;

import com.ixrolia.chat.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts a payload to the server and passes each length-prefixed string of the response to the protocol.
 */
public final class HttpPostThread extends Thread {
    /**
     * Sent as the whole request body; its length also fills the Content-Length header.
     */
    public byte[] payload;
    public Protocol protocol;

    /**
     * Shared by every instance, so it serializes posts across the whole program rather than per
     * object.
     */
    public static volatile boolean requestInProgress = false;

    public HttpPostThread(byte[] payload, Protocol p) {
        this.payload = payload;
        protocol = p;
    }

    public final void run() {
        try {
            // Checked and set under one lock, so two posts can't both find the flag clear
            synchronized (HttpPostThread.class) {
                while (requestInProgress) {
                    // Waits in 100 ms slices and rechecks the flag, which a finishing post clears
                    // in its finally block.
                    HttpPostThread.class.wait(100);
                }
                requestInProgress = true;
            }
        } catch (Exception e) {
            requestInProgress = false;
            e.printStackTrace();
        }

        HttpConnection httpConnection = null;
        try {
            requestInProgress = true;
            String url = "http://chat-server.example:80/webserv.php";
            httpConnection =
                    (HttpConnection) Connector.open(url);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("User-Agent", "Relay Messenger");
            httpConnection.setRequestProperty("Accept", "application/octet-stream");
            httpConnection.setRequestProperty("Connection", "close");
            httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
            httpConnection.setRequestProperty("Content-Length",
                    Integer.toString(payload.length));
            OutputStream outputStream = httpConnection.openOutputStream();
            outputStream.write(payload);
            outputStream.close();
            int status = httpConnection.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                // getLength gives -1 when the server sends no length, which selects the
                // byte-by-byte branch below.
                int responseLength = (int) httpConnection.getLength();
                InputStream inputStream = httpConnection.openInputStream();
                byte[] response = null;
                if (responseLength >= 0) {
                    ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int totalBytesRead = 0;
                    // Reads at most the declared length, in chunks of up to 1024 bytes, and stops
                    // early if the stream ends first.
                    while (totalBytesRead < responseLength) {
                        int bytesRead = inputStream.read(chunk, 0,
                                Math.min(chunk.length, responseLength - totalBytesRead));
                        if (bytesRead == -1) {
                            break;
                        }
                        tempStream.write(chunk, 0, bytesRead);
                        totalBytesRead = totalBytesRead + bytesRead;
                    }
                    response = tempStream.toByteArray();
                } else {
                    ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = inputStream.read()) != -1) {
                        tempStream.write(ch);
                    }
                    response = tempStream.toByteArray();
                }
                inputStream.close();

                // Each entry: decimal length ended by CR plus one more byte, then the encoded string
                String resp;
                int strlen = 0;
                int pos = 0;
                int nextpos = 0;
                // Example: the bytes 5, CR, LF, hello give pos 1 and strlen 5, pass the bound
                // check since 5 is not above 8-1-2, decode bytes 3 to 7 and set nextpos to 8,
                // which ends the loop.
                while (nextpos < response.length) {
                    for (pos = nextpos; pos < response.length && response[pos] != (byte) 13; pos++) {
                    }
                    // A trailing entry with no CR is dropped.
                    if (pos >= response.length) {
                        break;
                    }
                    try {
                        strlen = Integer.parseInt(new String(response, nextpos, pos - nextpos));
                    } catch (NumberFormatException nfe) {
                        break;
                    }
                    // Rejects a negative length or one running past the buffer; any malformed
                    // entry stops parsing and discards the rest.
                    if (strlen < 0 || strlen > response.length - pos - 2) {
                        break;
                    }

                    resp = Protocol.midlet.decodeString(response, pos + 2, strlen);
                    protocol.processResponse(resp);
                    nextpos = pos + 2 + strlen;
                }


            } else {
                System.out.println("HTTP NOT OK");
            }


        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Cleared on every path, including an IOException, so waiting posts can proceed.
            requestInProgress = false;
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception ioe) {
            }
        }


    }
}
