/*
 * Talks to a chat server in text packets: a command line followed by "Label: value" header lines,
 * each ended by CRLF. In direct mode outgoing packets go to a new HttpPostThread; otherwise they
 * go as datagrams over the UdpChannel to a fixed server address. Incoming bytes reach
 * handleReceived, are decoded by the midlet and dispatched by processResponse to the midlet's
 * callbacks. Login is a handshake driven by state: sendUid, a UID reply with the assigned uid,
 * sendEnter, then ENTER OK or ENTER FAILED. The static midlet must be set before any state change
 * or received packet, since both call into it.
 */
package com.ixrolia.chat;

import unnamed.UdpChannel;
import unnamed.HttpPostThread;

public class Protocol {
    public static SymMIDlet midlet;
    /** Identifies whether the protocol is running in direct mode. "direct" is set to true
     *  in direct mode and is false in transport mode.
     */
    public boolean direct=false;
    /**
     * Null when direct mode is requested at construction; when the channel is not ready it stays
     * assigned but is neither linked back nor started.
     */
    public UdpChannel transport;

    /**
     * The state constants are ordered: the poll task pings only above stateEntering and destroyApp
     * quits only above stateIdentified, so their numeric order matters.
     */
    public int state=stateOffline;
    public String login="";
    public String password="";
    /**
     * Set from the server's UID reply and sent back in the Uid header of every later packet except
     * UID.
     */
    public String uid="";
    public String ip="";
    public static String version="0.1";
    /**
     * getLine and getHeaderValue skip a break by adding 2, so parsing depends on this being two
     * characters.
     */
    public static String lineBreak="\r\n";
    public static String empty="";
    public static String uidLabel="Uid: ";
    public static String ipLabel="IP: ";
    public static String loginLabel="Login: ";
    public static String passwordLabel="Password: ";
    public static String machineUidLabel="MachineUid: ";
    public static String clientTypeLabel="ClientType: ";
    public static String clientType="Chat";
    public static String messageLabel="Message: ";

    public static String uidKey="Uid";
    public static String loginKey="Login";
    public static String displayKey="Display";
    public static String messageKey="Message";
    public static String statusKey="Status";

    public static String uidCommand="UID";
    public static String enterFailedCommand="ENTER FAILED";
    public static String enterOkCommand="ENTER OK";
    public static String addContactCommand="ADDCONTACT";
    public static String removeContactCommand="REMOVECONTACT";
    public static String getContactsCommand="GETCONTACTS";
    public static String sendMessageCommand="SENDMESSAGE";
    public static String messageCommand="MESSAGE";
    public static String status0Command="STATUS 0";
    public static String status1Command="STATUS 1";
    public static String status2Command="STATUS 2";
    public static String status3Command="STATUS 3";
    public static String status4Command="STATUS 4";
    public static String reconnectCommand="RECONNECT";

    public static int stateOffline=0,
                      stateIdentified=1,
                      stateEntering=2,
                      stateLoggedIn=3;

    /**
     * If the UdpChannel is not ready, the object falls back to direct mode instead of using the
     * channel.
     */
    public Protocol(boolean direct) {
        if(direct) {
            this.direct=true;
            return;
        }
        transport=new UdpChannel();
        if(!transport.ready) {
            this.direct=true;
            return;
        }
        transport.protocol=this;
        transport.start();
    }

    public final void sendPacket(final byte[] buffer) {
        new HttpPostThread(buffer,this).start();
    }

    /**
     * In direct mode the address is not used and the string is sent as platform-default bytes;
     * otherwise the UdpChannel sends it to that address.
     */
    public final void sendTo(String address,String message) {
        if(direct) {
            sendPacket(message.getBytes());
        } else
            transport.sendString(address,message);
    }
    public final void sendToServer(String message) {
        sendTo("datagram://chat-server.example:5600",message);
    }
    public final void sendBytesTo(String address,byte[] buffer) {
        if(direct)
            sendPacket(buffer);
        else
            transport.sendBytes(address,buffer);
    }
    public final void sendBytesToServer(byte[] buffer) {
        sendBytesTo("datagram://chat-server.example:5600",buffer);
    }
    /**
     * Decodes the first length bytes with the midlet's decoder, which reads a zero byte as the
     * start of a two-byte char, then handles the packet and prints it to the console.
     */
    public final void handleReceived(final byte[] buffer,int length) {
        String message=midlet.decodeString(buffer,0,length);
        processResponse(message);
        System.out.println(message);
    }

    /**
     * The midlet is told about every call, even when the new state equals the old one.
     */
    public final int setState(int newState) {
        int oldState=state;
        state=newState;
        midlet.serverStateChanged(oldState,newState);
        return state;
    }
    public final void sendEnter() {
        StringBuffer message=new StringBuffer(200);
        // For login bob with uid 42 this builds "ENTER\r\nLogin: bob\r\nPassword:
        // pw\r\nClientType: Chat\r\nMachineUid: 0\r\nUid: 42\r\nIP: \r\n"; MachineUid is fixed at
        // "0".
        message.append("ENTER");message.append(lineBreak);
        message.append(loginLabel);message.append(login);message.append(lineBreak);
        message.append(passwordLabel);message.append(password);message.append(lineBreak);
        message.append(clientTypeLabel);message.append(clientType);message.append(lineBreak);
        message.append(machineUidLabel);message.append("0");message.append(lineBreak);
        message.append(uidLabel);message.append(uid);message.append(lineBreak);
        message.append(ipLabel);message.append(ip);message.append(lineBreak);
        // The state changes before sending, so a quick reply is judged against the new state.
        setState(stateEntering);
        sendToServer(message.toString());
    }
    public final void sendQuit() {
        StringBuffer message=new StringBuffer(100);
        message.append("QUIT");message.append(lineBreak);
        message.append(uidLabel);message.append(uid);message.append(lineBreak);
        setState(stateOffline);
        sendToServer(message.toString());
    }
    public final void sendUid() {
        StringBuffer message=new StringBuffer(100);
        message.append("UID ");message.append(version);message.append(lineBreak);
        // processResponse accepts a UID reply only in stateIdentified, so the state must be set
        // before the packet goes out, or the reply could be dropped.
        setState(stateIdentified);
        sendToServer(message.toString());
    }
    public final void sendPing() {
        StringBuffer message=new StringBuffer(20);
        message.append("PING");message.append(lineBreak);
        message.append(uidLabel);message.append(uid);message.append(lineBreak);
        sendToServer(message.toString());
    }
    public final void sendAddContact(String contact) {
        StringBuffer message=new StringBuffer(100);
        message.append(addContactCommand);message.append(lineBreak);
        message.append(loginLabel);message.append(contact);message.append(lineBreak);
        message.append(uidLabel);message.append(uid);message.append(lineBreak);
        sendToServer(message.toString());
    }
    public final void sendRemoveContact(String contact) {
        StringBuffer message=new StringBuffer(100);
        message.append(removeContactCommand);message.append(lineBreak);
        message.append(loginLabel);message.append(contact);message.append(lineBreak);
        message.append(uidLabel);message.append(uid);message.append(lineBreak);
        sendToServer(message.toString());
    }
    public final void sendGetContacts() {
        StringBuffer message=new StringBuffer(100);
        message.append(getContactsCommand);message.append(lineBreak);
        message.append(uidLabel);message.append(uid);message.append(lineBreak);
        sendToServer(message.toString());
    }
    public final void sendMessage(String contact,String message) {
        StringBuffer buffer=new StringBuffer(1600);
        buffer.append(sendMessageCommand);buffer.append(lineBreak);
        buffer.append(loginLabel);buffer.append(contact);buffer.append(lineBreak);
        buffer.append(messageLabel);buffer.append(message);buffer.append(lineBreak);
        buffer.append(uidLabel);buffer.append(uid);buffer.append(lineBreak);
        // Only this command passes through encodeString, which keeps chars above 255 as a zero
        // byte plus high and low byte, and is sent as raw bytes.
        sendBytesToServer(midlet.encodeString(buffer.toString()));
    }
    public final void notifyContactStatuses(String message,int status) {
        // status updates come from server in the following format...
        // STATUS 0\r\nLoginName1\r\nLoginName2\r\nLoginName3\r\n
        // LoginName1 and LoginName2 and LoginName3 have status 0
        int i=0;
        boolean done=false;
        while(!done) {
            i++;
            String name=getLine(message,i);
            if(name.length()>0) {
                //name is the name of the contact we need to alter
                midlet.contactStatusChanged(name,status);
            } else {
                // name.length()==0 means there are no more contact names listed in the remaining
                // lines in the message
                done=true;
            }
        }
    }
    /**
     * Lines count from 0 and only lines ended by CRLF count; a line past the end, or text after
     * the last break, gives the empty string. Each pass drops the current line plus its
     * two-character break.
     */
    public static String getLine(String str,int line) {
        // get line n of a string that has '\r\n' as line delim
        String s=str.substring(0,str.length());
        int i=0;
        int k=0;
        while((k=s.indexOf(lineBreak))>=0) {
            if(line==i) {
                return s.substring(0,k);
            }
            s=s.substring(k+2,s.length());
            i++;
        }
        return empty;
    }
    /**
     * Skips the command line, then returns the value of the first line that starts with name and
     * ": ", matched case-sensitively. For "ADDCONTACT\r\nLogin: ann\r\nDisplay: Ann\r\n" and
     * "Display", the Login line fails on its first char; "Display: Ann" has j=12 and gives
     * substring(9,12), which is "Ann".
     */
    public static String getHeaderValue(String message,String name) {
        // message is the response header to a method. Name is the header key....
        // Returns an empty string if there is no value for key 'name' in message
        int i=message.indexOf(lineBreak);
        if(i<0) return empty;
        int l=message.length()-i-2;
        // A message with nothing after its first break has no headers.
        if(l<=0) return empty;
        int j=0;
        String s=message.substring(i+2,message.length());
        j=s.indexOf(lineBreak);
        while(j>=0) {
            // A line shorter than the name cannot match; at equal length c2[k] is the '\r' of the
            // break, so the check fails inside the array.
            if(j>=name.length()) {
                char[] c1=name.toCharArray();
                char[] c2=s.toCharArray();
                int k=0;
                boolean eq=true;
                for(k=0;k<name.length();k++) {
                    if(c1[k]!=c2[k]) {
                        eq=false;
                        break;
                    }
                }
                // Requiring ':' right after the name stops "Uid" from matching a longer key such
                // as "UidX: ".
                if(eq && c2[k]==':' && c2[k+1]==' ') {
                    String str=s.substring(name.length()+2,j);
                    return str;
                }
            }
            // Stops when the current line was the last one in the message.
            if((s.length()-j-2)<=0) {
                return empty;
            }
            s=s.substring(j+2,s.length());
            j=s.indexOf(lineBreak);
        }
        return empty;
    }
    /**
     * Dispatches on the first line; a message with no CRLF is dropped, and an unknown command is
     * ignored.
     */
    public final void processResponse(String message) {
        int l=message.indexOf(lineBreak);
        if(l<0)	return;
        String s=message.substring(0,l);
        if(s.equals(uidCommand)) {
            // server assigned a UID
            if(state!=stateIdentified) return; // only do this when in 'identified' state
            uid=getHeaderValue(message,uidKey);
            sendEnter(); // log in with the assigned uid...
        }
        if(s.equals(enterFailedCommand)) {
            // server says I failed to get logged in
            setState(stateOffline);
        }
        if(s.equals(enterOkCommand)) {
            // server let me in - I'm now connected
            setState(stateLoggedIn);
        }
        if(s.equals(addContactCommand)){
            // add a contact
            String contactLogin=getHeaderValue(message,loginKey);
            String displayName=getHeaderValue(message,displayKey);
            String statusText=getHeaderValue(message,statusKey);
            // A missing or unrecognised Status value leaves the contact at status 0.
            int status=0;
            if(statusText.compareTo("0")==0) {
                status=0;
            } else if(statusText.compareTo("1")==0) {
                status=1;
            } else if(statusText.compareTo("2")==0) {
                status=2;
            } else if(statusText.compareTo("3")==0) {
                status=3;
            } else if(statusText.compareTo("4")==0) {
                status=4;
            }
            midlet.contactInfoReceived(true,contactLogin,displayName,status);
            return;
        }
        if(s.equals(messageCommand)) {
            // message received by server from another party
            String from=getHeaderValue(message,loginKey);
            String text=getHeaderValue(message,messageKey);
            midlet.messageReceived(0,from,text);
            return;
        }
        if(s.equals(status0Command)) {
            notifyContactStatuses(message,0);
            return;
        }
        if(s.equals(status1Command)) {
            notifyContactStatuses(message,1);
            return;
        }
        if(s.equals(status2Command)) {
            notifyContactStatuses(message,2);
            return;
        }
        if(s.equals(status3Command)) {
            notifyContactStatuses(message,3);
            return;
        }
        if(s.equals(status4Command)) {
            notifyContactStatuses(message,4);
            return;
        }
        // RECONNECT restarts the handshake: sendUid returns the state to stateIdentified, so the
        // next UID reply is accepted.
        if(s.equals(reconnectCommand)) {
            sendUid();
            return;
        }
    }
}
