/*
 * Holds one chat window per contact: a Form titled with the display name, or the login when that
 * is null or empty, with a 500-character input field and, from the first message on, a history
 * item.
 */
package com.ixrolia.chat;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MessageSession {
        public String login=null;
        public String displayName=null;
        public Form form=null;
        public TextField input=null;
        private StringItem history=null;
        
        public MessageSession(String login,String displayName,CommandListener listener) {
            this.login=login;
            if(displayName==null || displayName.equals("")) displayName=login;
            this.displayName=displayName;
            form=new Form(displayName);
            input=new TextField("Type Message","",500,TextField.ANY);
            form.append(input);
            form.setCommandListener(listener);
        }
        /**
         * Type 1 labels an entry with the contact's name and any other type with "me". Each entry
         * is put in front, so "hi" then "yo" from me reads "me\n  yo\nme\n  hi\n".
         */
        public final void appendMessage(int type,String message) {
            String s="me";
            if(type==1) {
                s=displayName;
            }
            if(history==null) {
                history=new StringItem("","");
                form.append(history);
            }
            history.setText(s+"\n  "+message+"\n"+history.getText());
        }
        public final void show(Display display) {
            display.setCurrent(form);
        }
}
