/*
 * Listens for datagrams on local port 5060 and sends datagrams to given addresses over one shared
 * connection. Each thread receives a single datagram, then starts a fresh thread on the same
 * connection and buffer and registers it as the protocol's transport before handling what it got,
 * so receiving goes on while the protocol works.
 */
package unnamed;

import com.ixrolia.chat.Protocol;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class UdpChannel extends Thread {
    public Protocol protocol;
    public DatagramConnection connection = null;
    public Datagram datagram;
    /**
     * Set false when the connection or buffer could not be created; the other members here do not
     * check it.
     */
    public boolean ready = true;

    public UdpChannel() {
        try {
            connection = (DatagramConnection) Connector.open("datagram://:5060");
            datagram = connection.newDatagram(1000);
        } catch (Exception e) {
            ready = false;
            System.out.println("ERROR: Failed to initialize Connector");
            e.printStackTrace();
        }
    }

    /**
     * Reuses a connection and buffer already set up, for the thread that continues receiving.
     */
    private UdpChannel(DatagramConnection con, Datagram dtgr) {
        connection = con;
        datagram = dtgr;
    }

    public final void run() {
        System.out.println("Udp thread run again!");
        try {
            connection.receive(datagram);
            int len = datagram.getLength();
            // Copies out only the received length, since the shared buffer is reset and reused by
            // the next thread.
            byte[] fullDgrm = new byte[len];
            System.arraycopy(datagram.getData(), 0, fullDgrm, 0, len);
            datagram.reset();
            datagram.setLength(1000);
            // A fresh thread takes over receiving before this datagram is handled
            UdpChannel newChannel = new UdpChannel(connection, datagram);
            newChannel.protocol = protocol;
            protocol.transport = newChannel;
            newChannel.start();
            protocol.handleReceived(fullDgrm, len);
            protocol = null;
        } catch (Exception e) {
            System.err.println("ERROR: Failed to receive message:" + e);
            e.printStackTrace();
            // A failed receive hands on to a fresh thread too, unless one already took over
            if (protocol != null && protocol.transport == this) {
                UdpChannel newChannel = new UdpChannel(connection, datagram);
                newChannel.protocol = protocol;
                protocol.transport = newChannel;
                newChannel.start();
            }
        }
    }

    public final void sendString(String address, String msg) {
        // Sends every byte of the string, as direct mode does.
        byte[] buffer = msg.getBytes();
        sendBytes(address, buffer);
    }

    public final void sendBytes(String address, byte[] buffer) {
        try {
            // Send errors are only printed, so callers get no sign of failure.
            Datagram dtgr = connection.newDatagram(buffer, buffer.length, address);
            connection.send(dtgr);
        } catch (Exception e) {
            System.out.println("ERROR: Failed to send message: " + e);
            e.printStackTrace();
        }
    }
}
