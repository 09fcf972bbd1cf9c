package com.ixrolia.chat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.HttpPostThread;
import unnamed.Peer;

public class SymMIDlet extends MIDlet {
    public boolean directMode=true;
    public CommandListener commandListener=null;
    private RecordStore keyStore=null;
    public Protocol protocol;
    public ContactList contactList;
    public Vector messageSessions;
    public Vector images;

    private TimerTask pollTask=new TimerTask() {
        public final void run() {
            tick++;
            try {
                if(protocol.state>Protocol.stateEntering && !HttpPostThread.requestInProgress) {
                    if(tick%300==0 || (tick-lastMessageTick<1200 && tick%50==0)) {
                        protocol.sendPing();
                    }
                }
                customTask(tick);
            } catch(Exception e) {
            }
        }
    };
    private Timer timer=new Timer();
    private boolean timerStarted=false;
    public int tick=0;
    public int lastMessageTick=-1000000;

    public SymMIDlet() {
        protocol=new Protocol(directMode); // start in direct mode - no transport...
        Protocol.midlet=this;
        contactList=new ContactList();
        messageSessions=new Vector();
        images=new Vector();
        loadImages();
        // load login and password if they are saved...
        protocol.login="";
        protocol.password="";
        try {
            keyStore=RecordStore.openRecordStore("ixrolia_keys",true);
            if(keyStore==null) return;
            int i=keyStore.getNumRecords();
            if(i<=0) {
                // no records yet - create empty login and password records
                String s="";
                keyStore.addRecord(s.getBytes(),0,s.getBytes().length);
                keyStore.addRecord(s.getBytes(),0,s.getBytes().length);
                return;
            }
            if(keyStore.getRecord(1)!=null)
                protocol.login=new String(keyStore.getRecord(1));
            if(keyStore.getRecord(2)!=null)
                protocol.password=new String(keyStore.getRecord(2));
        } catch(RecordStoreException e) {
            keyStore=null;
            System.out.println("loading keys "+e);
        }
    }
    public void startApp() {
        // startApp runs again on resume, and a task can only be scheduled once
        if(!timerStarted) timer.schedule(pollTask,100,100); // every 100 msecs...
        timerStarted=true;
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean flag) {
        try {
            keyStore.closeRecordStore();
        } catch(Exception e) {
        }
        timer.cancel();
        // close connection...
        if(protocol.state>Protocol.stateIdentified) {
            // only send a quit message if the server is aware of me...
            protocol.sendQuit();
        }
        try {
            Protocol.midlet=null;
            protocol.transport.protocol=null;
        } catch(Exception e) {
        }
    }
    public void serverStateChanged(int oldState,int newState) {
        // override this one...
    }
    public void contactStatusChanged(String login,int newStatus) {
        // override this one...
    }
    public void contactInfoReceived(boolean add,String login,String displayName,int initStatus) {
        // override this one
    }
    public void messageReceived(int type,String login,String message) {
        // override this one...
        lastMessageTick=tick;
    }
    public void customTask(int tick) {
        // override this one
    }
    public void setMessageSessionCommands(Form f) {
        // override this one...
    }
    private void loadImages() {
        try {
            images.addElement(Image.createImage("/com/ixrolia/chat/img/gray.png"));
            images.addElement(Image.createImage("/com/ixrolia/chat/img/blue.png"));
            images.addElement(Image.createImage("/com/ixrolia/chat/img/red.png"));
            images.addElement(Image.createImage("/com/ixrolia/chat/img/yellow.png"));
            images.addElement(Image.createImage("/com/ixrolia/chat/img/green.png"));
        } catch(Exception e) {
        }
    }
    /** From contact's index, get the message session for contact. If
     *  one doesn't exist, it will be created.
     */
    public MessageSession getMessageSession(int index) {
        Peer p=contactList.getContact(index);
        if(p!=null) return getMessageSession(p.login);
        return null;
    }
    /** From contact's login, get the message session for the contact. If one
     *  doesn't exist, it will be created.
     */
    public MessageSession getMessageSession(String login) {
        MessageSession session=null;
        for(int i=0;i<messageSessions.size();i++) {
            MessageSession mess=(MessageSession)messageSessions.elementAt(i);
            if(mess.login.equals(login)) {
                session=mess;
                break;
            }
        }
        if(session!=null) return session;
        // never found an existing session - so create one
        String displayName=login;
        {
            Peer p=contactList.findContact(login);
            if(p!=null) displayName=p.displayName;
        }
        session=new MessageSession(login,displayName,commandListener);
        setMessageSessionCommands(session.form);
        messageSessions.addElement(session);
        return session;
    }
    /** Find the MessageSession that corresponds to the form "form". Returns null if no such
     *  session is found
     */
    public MessageSession findMessageSession(Displayable form) {
        MessageSession ms=null;
        for(int i=0;i<messageSessions.size();i++) {
            MessageSession mess=(MessageSession)messageSessions.elementAt(i);
            if(mess.form==form) {
                ms=mess;
                break;
            }
        }
        return ms;
    }
    public byte[] encodeString(String str) {
        // chars with a zero high byte take one byte, others a zero byte followed by high and low byte
        byte[] buf=new byte[str.length()*2];
        for(int i=0;i<str.length();i++) {
            char c=str.charAt(i);
            buf[2*i+1]=(byte)(c>>8);
            buf[2*i+0]=(byte)((c<<24)>>24);
        }
        byte[] mb=new byte[str.length()*3];
        int j=0;
        for(int k=0;k<buf.length;k+=2) {
            if(buf[k+1]==0) {
                mb[j]=buf[k];
            } else {
                mb[j]=0;
                mb[j+1]=buf[k+1];
                mb[j+2]=buf[k+0];
                j+=2;
            }
            j++;
        }
        byte[] m=new byte[j];
        System.arraycopy(mb,0,m,0,m.length);
        return m;
    }
    public String decodeString(byte[] b,int offset,int length) {
        try {
            char[] chars=new char[length];
            int charCount=0;
            for(int i=0;i<length;i++) {
                if(b[offset+i]==0) {
                    chars[charCount]=(char)((b[offset+i+1]&0xff)*256+(b[offset+i+2]&0xff));
                    i+=2;
                } else {
                    chars[charCount]=(char)(b[offset+i]&0xff);
                }
                charCount++;
            }
            return new String(chars,0,charCount);
        } catch(Exception e) {
            return new String(b,offset,length);
        }
    }
    public void saveSettings() {
        if(keyStore==null) return;
        try {
            // store login
            keyStore.setRecord(1,protocol.login.getBytes(),0,protocol.login.getBytes().length);
            // store password
            keyStore.setRecord(2,protocol.password.getBytes(),0,protocol.password.getBytes().length);
        } catch(RecordStoreException e) {
            System.out.println("saveSettings() "+e);
        }
    }
}
