/*
 * Builds and switches the chat MIDlet's screens (login form, contact list, per-contact message
 * forms, and the add and delete contact dialogs) and turns user commands into calls on the
 * inherited protocol object. commandAction is the one listener every screen here registers. It
 * first handles commands from a message session's form, then dispatches on which screen raised the
 * command. serverStateChanged, contactStatusChanged, contactInfoReceived and messageReceived react
 * to protocol events by updating titles, the contact List and the sessions. Contact rows are
 * always changed together with super.contactList: the List row is deleted before the contact is
 * removed, and the contact is added before its row is inserted at the index addContact returned.
 */
package com.ixrolia.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import unnamed.Peer;

/**
 * MIDlet that drives the chat screens. Every screen is built lazily by its get_ method and reports
 * back to commandAction. The visible contact List and super.contactList are kept index-aligned, so
 * a contact's index is also its row in the List.
 */
public class IxroliaMIDP10 extends SymMIDlet implements CommandListener {

    /**
     * Login of the contact chosen for deletion, set when the delete form opens. The OK handler
     * looks the contact up again by this login rather than reusing a row index, because status
     * updates can delete and re-insert rows while the form is shown.
     */
    public String selectedContact;
    private Form messageForm;
    private StringItem helloStringItem;
    private StringItem stringItem1;
    private List contactListForm;
    private Command newMessageCommand;
    private Command contactsCommand;
    private Form loginForm;
    private TextField userNameField;
    private TextField passwordField;
    private Command exitCommand;
    private Command okCommand;
    private StringItem noticeStringItem;
    private Command screenCommand;
    private Command exitListCommand;
    private Command nextScreenCommand;
    private Command nextContactCommand;
    private Command logoutCommand;
    private TextField messageTextField;
    private Command okAlertCommand;
    private Command addContactCommand;
    private Command deleteContactCommand;
    private Alert noticeAlert;
    private TextBox addContactTextBox;
    private Command addContactScreenCommand;
    private Command okAddContactTextCommand;
    private Command cancelAddContactTextCommand;
    private Command okAddContactCommand;
    private Command cancelAddContactCommand;
    private Command sendMessageCommand;
    private Command okMessageCommand;
    private Command closeMessageCommand;
    private Command nextMessageCommand;
    private Form deleteContactForm;
    private Ticker ticker;
    private Command okDeleteContactCommand;
    private Command cancelDeleteContactCommand;
    private StringItem deleteStringItem;

    public IxroliaMIDP10() {
        // Stores this instance in the inherited commandListener field; it is the same listener
        // every screen built here registers with setCommandListener.
        super.commandListener = this;
    }

    private void showLoginForm() {
        getDisplay().setCurrent(get_LoginForm());
    }

    /**
     * Commands are matched by object identity, not by label or type, so each "Ok" or "Next"
     * command only has meaning on the screen it was added to. Example for Next on a session form
     * with three open sessions: from index 0 it shows session 1, and from index 2 it returns to
     * the contact list.
     */
    public void commandAction(Command command, Displayable displayable) {
        // An IMPLICIT List fires SELECT_COMMAND when a row is chosen. Rewriting it to
        // newMessageCommand makes choosing a row open that contact's message session, the same as
        // the Send Message command.
        if (displayable == contactListForm && command == List.SELECT_COMMAND) {
            command = newMessageCommand;
        }
        // A non-null session sends the command to the session branch, which always returns, so
        // none of the screen dispatch below ever sees a session form.
        MessageSession messageSession = findMessageSession(displayable);
        if (messageSession != null) {
            if (command == sendMessageCommand) {
                String message = messageSession.input.getString();
                // Blank text, or any text while the protocol state is not above stateEntering, is
                // dropped without sending; the input is still cleared below. For example, "   "
                // trims to "" and is discarded.
                if (message != null && !message.trim().equals("") && super.protocol.state > Protocol.stateEntering) {
                    // The local echo is appended with direction -1, while messageReceived uses 1.
                    // Newlines become spaces in the echo, but the text passed to sendMessage keeps
                    // them.
                    messageSession.appendMessage(-1, messageSession.input.getString().replace('\n', ' '));
                    super.protocol.sendMessage(messageSession.login, message);
                    super.lastMessageTick = super.tick;
                }
                messageSession.input.setString("");
            }
            if (command == closeMessageCommand) {
                // Removing the session from messageSessions takes it out of the Next cycle and out
                // of the contact list's Next command.
                super.messageSessions.removeElement(messageSession);
                getDisplay().setCurrent(get_ContactListForm());
            }
            if (command == nextMessageCommand) {
                int i = super.messageSessions.indexOf(messageSession);
                // i > size - 2 means this session is the last one, or was not found (-1). For
                // example, with size 3, i = 2 goes back to the contact list and i = 1 shows the
                // session at index 2.
                if (i < 0 || i > super.messageSessions.size() - 2) {
                    getDisplay().setCurrent(get_ContactListForm());
                    return;
                } else if (i < super.messageSessions.size() - 1) {
                    ((MessageSession) super.messageSessions.elementAt(i + 1)).show(getDisplay());
                }
            }
            return;
        }
        // The branches below set display and nextScreen, and the single setCurrent at the end
        // shows them. Any branch that returns early leaves the current screen in place.
        Display display;
        Displayable nextScreen;
        if (displayable == contactListForm) {
            if (command == List.SELECT_COMMAND) {
                switch (get_ContactListForm().getSelectedIndex()) {
                    case 0:
                        getDisplay().setCurrent(get_LoginForm());
                        return;

                    case 1:
                        getDisplay().setCurrent(get_MessageForm());
                        return;
                }
                return;
            }
            // Because List rows and contactList share indices, the highlighted row index
            // identifies the contact whose session getMessageSession returns.
            if (command == newMessageCommand) {
                getMessageSession(get_ContactListForm().getSelectedIndex()).show(getDisplay());
                return;
            }
            if (command == exitListCommand) {
                exitMIDlet();
                return;
            }
            // Jumps to the first open session. With no sessions the contact list stays on screen.
            if (command == nextContactCommand) {
                if (super.messageSessions.size() > 0) {
                    ((MessageSession) super.messageSessions.elementAt(0)).show(getDisplay());
                }
                return;
            }
            if (command == logoutCommand) {
                // Sends quit only when the state is above stateOffline. Either way the login form
                // is shown afterwards.
                if (super.protocol.state > Protocol.stateOffline) {
                    super.protocol.sendQuit();
                }
                display = getDisplay();
                nextScreen = get_LoginForm();
            } else if (command == deleteContactCommand) {
                // getSelectedIndex is -1 on an empty List; in that case the screen stays as it is.
                int i = get_ContactListForm().getSelectedIndex();
                if (i < 0) {
                    return;
                }
                // A null contact also leaves the contact list on screen, so the confirm form is
                // shown only for a real contact.
                Peer peer = super.contactList.getContact(i);
                if (peer == null) {
                    return;
                }
                selectedContact = peer.login;
                // The confirmation text shows both the display name and the login, since display
                // names alone may not tell contacts apart.
                get_deleteStringItem().setText(peer.displayName + " (" + peer.login + ") will be permanently deleted from your contact list.");
                display = getDisplay();
                nextScreen = get_DeleteContactForm();
            } else {
                if (command != addContactCommand) {
                    return;
                }
                // Clears any username left from an earlier add so the box always opens empty.
                get_addContactTextBox().setString("");
                display = getDisplay();
                nextScreen = get_addContactTextBox();
            }
        } else if (displayable == loginForm) {
            if (command == okCommand) {
                // Login copies the fields into the protocol and saves them, quits any session that
                // is already above stateOffline, and empties the contact List and contactList so
                // an earlier account's contacts don't remain. The screen does not change here;
                // serverStateChanged shows the contact list once the state reaches stateLoggedIn.
                super.protocol.login = get_txtLogin().getString();
                super.protocol.password = get_txtPassword().getString();
                saveSettings();
                if (super.protocol.state > Protocol.stateOffline) {
                    super.protocol.sendQuit();
                }
                clearContactListForm();
                super.protocol.sendUid();
                return;
            }
            if (command == exitCommand) {
                exitMIDlet();
                return;
            }
            return;
        } else if (displayable == addContactTextBox) {
            if (command == okAddContactCommand) {
                // Only the request is sent; the contact List is not changed here.
                super.protocol.sendAddContact(get_addContactTextBox().getString());
            } else if (command != cancelAddContactCommand) {
                return;
            }
            display = getDisplay();
            nextScreen = get_ContactListForm();
        } else if (displayable == messageForm) {
            if (command == sendMessageCommand) {
                return;
            }
            if (command == closeMessageCommand) {
                return;
            }
            if (command == nextMessageCommand) {
                return;
            }
            return;
        } else if (displayable == deleteContactForm) {
            if (command == okDeleteContactCommand) {
                // A null result (the contact left the list while the form was open) keeps the
                // confirm form on screen and sends nothing.
                Peer peer = super.contactList.findContact(selectedContact);
                if (peer == null) {
                    return;
                }
                super.protocol.sendRemoveContact(peer.login);
                // The same index is removed from contactList and from the visible List, which
                // keeps the two in step.
                super.contactList.removeContact(peer.index);
                get_ContactListForm().delete(peer.index);
            } else if (command != cancelDeleteContactCommand) {
                return;
            }
            display = getDisplay();
            nextScreen = get_ContactListForm();
        } else {
            return;
        }
        display.setCurrent(nextScreen);
    }

    public Display getDisplay() {
        // Display.getDisplay returns the same Display object for this MIDlet on every call, so it
        // is not cached in a field.
        return Display.getDisplay(this);
    }

    /**
     * The screen is cleared first, then destroyApp(true) runs the superclass cleanup.
     * notifyDestroyed comes last because the platform does not call destroyApp after a MIDlet
     * reports itself destroyed.
     */
    public void exitMIDlet() {
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    public Form get_MessageForm() {
        if (messageForm == null) {
            // This form gets the same three commands as the forms passed to
            // setMessageSessionCommands, but commandAction returns without acting on any command
            // from it.
            messageForm = new Form(null, new Item[]{get_helloStringItem(), get_stringItem1(), get_textField()});
            messageForm.addCommand(get_sendMessageCommand());
            messageForm.addCommand(get_closeMessageCommand());
            messageForm.addCommand(get_nextMessageCommand());
            messageForm.setCommandListener(this);
        }
        return messageForm;
    }

    public StringItem get_helloStringItem() {
        if (helloStringItem == null) {
            helloStringItem = new StringItem("Hello", "test");
        }
        return helloStringItem;
    }

    public StringItem get_stringItem1() {
        if (stringItem1 == null) {
            stringItem1 = new StringItem("stringItem1", "test");
        }
        return stringItem1;
    }

    public List get_ContactListForm() {
        if (contactListForm == null) {
            // The three placeholder rows stay until clearContactListForm runs at login.
            contactListForm = new List("Ixrolia", List.IMPLICIT, new String[]{"Contact 1", "Contact 2", "Contact 3"}, new Image[]{null, null, null});
            contactListForm.addCommand(get_newMessageCommand());
            contactListForm.addCommand(get_addContactCommand());
            contactListForm.addCommand(get_deleteContactCommand());
            contactListForm.addCommand(get_logoutCommand());
            contactListForm.addCommand(get_exitListCommand());
            contactListForm.addCommand(get_nextContactCommand());
            contactListForm.setCommandListener(this);
            // The flags array must have one entry per row, so its length of three matches the
            // three placeholder rows.
            contactListForm.setSelectedFlags(new boolean[]{false, false, false});
        }
        return contactListForm;
    }

    public Command get_newMessageCommand() {
        if (newMessageCommand == null) {
            newMessageCommand = new Command("Send Message", Command.SCREEN, 1);
        }
        return newMessageCommand;
    }

    public Command get_screenCommand2() {
        if (contactsCommand == null) {
            contactsCommand = new Command("Contacts", Command.SCREEN, 1);
        }
        return contactsCommand;
    }

    public Form get_LoginForm() {
        if (loginForm == null) {
            // Items appear in the order user name, password, notice; startApp fills the first two
            // after super.startApp.
            loginForm = new Form("Login Ixrolia", new Item[]{get_txtLogin(), get_txtPassword(), get_stringNotice()});
            loginForm.addCommand(get_exitCommand());
            loginForm.addCommand(get_okCommand());
            loginForm.setCommandListener(this);
        }
        return loginForm;
    }

    public TextField get_txtLogin() {
        if (userNameField == null) {
            // The maximum size is 120 characters. Because startApp copies the saved login into
            // this field, a saved value longer than that would make setString throw
            // IllegalArgumentException; the password field has the same limit.
            userNameField = new TextField("User Name:", "", 120, TextField.ANY);
        }
        return userNameField;
    }

    public TextField get_txtPassword() {
        if (passwordField == null) {
            passwordField = new TextField("Password:", "", 120, TextField.PASSWORD);
        }
        return passwordField;
    }

    public Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    public Command get_okCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 1);
        }
        return okCommand;
    }

    public StringItem get_stringNotice() {
        if (noticeStringItem == null) {
            noticeStringItem = new StringItem("", "If you do not have a Ixrolia account please register at www.chatservice.example");
        }
        return noticeStringItem;
    }

    public Command get_screenCommand1() {
        if (screenCommand == null) {
            screenCommand = new Command("Screen", Command.SCREEN, 1);
        }
        return screenCommand;
    }

    public Command get_exitListCommand() {
        if (exitListCommand == null) {
            exitListCommand = new Command("Exit", Command.SCREEN, 1);
        }
        return exitListCommand;
    }

    public Command get_nextScreenCommand() {
        if (nextScreenCommand == null) {
            nextScreenCommand = new Command("Next", Command.SCREEN, 1);
        }
        return nextScreenCommand;
    }

    public Command get_nextContactCommand() {
        if (nextContactCommand == null) {
            // BACK only affects where the device places the command; commandAction still tells it
            // apart from the other "Next" commands by identity.
            nextContactCommand = new Command("Next", Command.BACK, 1);
        }
        return nextContactCommand;
    }

    public Command get_logoutCommand() {
        if (logoutCommand == null) {
            logoutCommand = new Command("Logout", Command.SCREEN, 1);
        }
        return logoutCommand;
    }

    public TextField get_textField() {
        if (messageTextField == null) {
            // A null initial text gives an empty field; messages are limited to 500 characters.
            messageTextField = new TextField("Type Message", null, 500, TextField.ANY);
        }
        return messageTextField;
    }

    public Command get_okCommand1() {
        if (okAlertCommand == null) {
            okAlertCommand = new Command("Ok", Command.OK, 1);
        }
        return okAlertCommand;
    }

    public Command get_addContactCommand() {
        if (addContactCommand == null) {
            addContactCommand = new Command("Add Contact", Command.SCREEN, 1);
        }
        return addContactCommand;
    }

    public Command get_deleteContactCommand() {
        if (deleteContactCommand == null) {
            deleteContactCommand = new Command("Remove Contact", Command.SCREEN, 1);
        }
        return deleteContactCommand;
    }

    public Alert get_noticeAlert() {
        if (noticeAlert == null) {
            // The constructor arguments are title, text, image and alert type; the alert dismisses
            // itself after 2000 milliseconds.
            noticeAlert = new Alert(null, "Notice", null, null);
            noticeAlert.setTimeout(2000);
        }
        return noticeAlert;
    }

    public TextBox get_addContactTextBox() {
        if (addContactTextBox == null) {
            // Usernames typed here are limited to 50 characters.
            addContactTextBox = new TextBox("Please type new contact's username", null, 50, TextField.ANY);
            addContactTextBox.addCommand(get_okAddContactCommand());
            addContactTextBox.addCommand(get_cancelAddContactCommand());
            addContactTextBox.setCommandListener(this);
        }
        return addContactTextBox;
    }

    public Command get_screenCommand3() {
        if (addContactScreenCommand == null) {
            addContactScreenCommand = new Command("Screen", Command.SCREEN, 1);
        }
        return addContactScreenCommand;
    }

    public Command get_okCommand2() {
        if (okAddContactTextCommand == null) {
            okAddContactTextCommand = new Command("Ok", Command.OK, 1);
        }
        return okAddContactTextCommand;
    }

    public Command get_cancelCommand1() {
        if (cancelAddContactTextCommand == null) {
            cancelAddContactTextCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelAddContactTextCommand;
    }

    public Command get_okAddContactCommand() {
        if (okAddContactCommand == null) {
            okAddContactCommand = new Command("Ok", Command.OK, 1);
        }
        return okAddContactCommand;
    }

    public Command get_cancelAddContactCommand() {
        if (cancelAddContactCommand == null) {
            cancelAddContactCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelAddContactCommand;
    }

    public Command get_sendMessageCommand() {
        if (sendMessageCommand == null) {
            sendMessageCommand = new Command("Send", Command.OK, 1);
        }
        return sendMessageCommand;
    }

    public Command get_okCommand3() {
        if (okMessageCommand == null) {
            okMessageCommand = new Command("Ok", Command.OK, 1);
        }
        return okMessageCommand;
    }

    public Command get_closeMessageCommand() {
        if (closeMessageCommand == null) {
            // Close shares the OK type with Send, so the device may present both commands in the
            // same menu.
            closeMessageCommand = new Command("Close", Command.OK, 1);
        }
        return closeMessageCommand;
    }

    public Command get_nextMessageCommand() {
        if (nextMessageCommand == null) {
            nextMessageCommand = new Command("Next", Command.BACK, 1);
        }
        return nextMessageCommand;
    }

    public Form get_DeleteContactForm() {
        if (deleteContactForm == null) {
            deleteContactForm = new Form("Delete Contact?", new Item[]{get_deleteStringItem()});
            deleteContactForm.addCommand(get_okDeleteContactCommand());
            deleteContactForm.addCommand(get_cancelDeleteContactCommand());
            deleteContactForm.setCommandListener(this);
        }
        return deleteContactForm;
    }

    public Ticker get_ticker1() {
        if (ticker == null) {
            ticker = new Ticker("<Enter Ticker Text>");
        }
        return ticker;
    }

    public Command get_okDeleteContactCommand() {
        if (okDeleteContactCommand == null) {
            okDeleteContactCommand = new Command("Ok", Command.OK, 1);
        }
        return okDeleteContactCommand;
    }

    public Command get_cancelDeleteContactCommand() {
        if (cancelDeleteContactCommand == null) {
            cancelDeleteContactCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelDeleteContactCommand;
    }

    public StringItem get_deleteStringItem() {
        if (deleteStringItem == null) {
            deleteStringItem = new StringItem("", "<Enter Text>");
        }
        return deleteStringItem;
    }

    /**
     * showLoginForm runs before super.startApp, and the fields are filled afterwards from whatever
     * super.protocol holds once super.startApp has returned. startApp also runs again when the
     * MIDlet resumes from pause, so resuming shows the login form again.
     */
    public void startApp() {
        showLoginForm();
        super.startApp();
        get_txtLogin().setString(super.protocol.login);
        get_txtPassword().setString(super.protocol.password);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    /**
     * Both titles are updated so the connection state is visible on whichever of the two screens
     * is current.
     */
    public void setTitle(String str) {
        get_LoginForm().setTitle(str);
        get_ContactListForm().setTitle(str);
    }

    /**
     * Each state maps to one title. Reaching stateLoggedIn also brings up the contact list. The
     * contact request is sent only on the transition from a lower state, so a repeated
     * stateLoggedIn notice does not request the contacts again.
     */
    public void serverStateChanged(int oldState, int newState) {
        if (newState == Protocol.stateOffline) {
            setTitle("Not Connected");
        }
        if (newState == Protocol.stateIdentified) {
            setTitle("Connecting...");
        }
        if (newState == Protocol.stateEntering) {
            setTitle("Logging In...");
        }
        if (newState == Protocol.stateLoggedIn) {
            setTitle("Connected");
            getDisplay().setCurrent(get_ContactListForm());
        }
        if (oldState < Protocol.stateLoggedIn && newState == Protocol.stateLoggedIn) {
            super.protocol.sendGetContacts();
        }
    }

    /**
     * Replaces the contact's row. The old row is deleted at contact.index before the contact is
     * removed, then a new Peer is added and its row inserted at the index addContact returns,
     * which need not be the old one. The icon is images[status] only when status is within range;
     * for example, status -1 or status == images.size() gives a row with no image.
     */
    public void contactStatusChanged(String contactName, int status) {
        Peer contact = super.contactList.findContact(contactName);
        Peer peer = new Peer();
        String displayName;
        // A listed contact keeps its display name; an unknown one is shown by its login
        if (contact != null) {
            get_ContactListForm().delete(contact.index);
            super.contactList.removeContact(contact.index);
            displayName = contact.displayName;
        } else {
            displayName = contactName;
        }
        peer.displayName = displayName;
        peer.status = status;
        peer.login = contactName;
        int index = super.contactList.addContact(peer);
        Image image = null;
        if (status >= 0 && status < super.images.size()) {
            image = (Image) super.images.elementAt(status);
        }
        get_ContactListForm().insert(index, peer.displayName, image);
    }

    /**
     * Works like contactStatusChanged, except that the display name always comes from
     * contactDispName, so a listed contact's name is overwritten by the server's value.
     */
    public void contactInfoReceived(boolean add, String contactName, String contactDispName, int status) {
        Peer contact = super.contactList.findContact(contactName);
        if (contact != null) {
            get_ContactListForm().delete(contact.index);
            super.contactList.removeContact(contact.index);
        }
        Peer peer = new Peer();
        peer.displayName = contactDispName;
        peer.status = status;
        peer.login = contactName;
        int index = super.contactList.addContact(peer);
        Image image = null;
        if (status >= 0 && status < super.images.size()) {
            image = (Image) super.images.elementAt(status);
        }
        get_ContactListForm().insert(index, contactDispName, image);
    }

    /**
     * The superclass handles the message first. The session is then given the text with direction
     * 1 and shown, so an incoming message replaces whatever screen is current.
     */
    public void messageReceived(int typeFlags, String login, String message) {
        super.messageReceived(typeFlags, login, message);
        MessageSession messageSession = getMessageSession(login);
        messageSession.appendMessage(1, message);
        messageSession.show(getDisplay());
    }

    /**
     * Intentionally empty here: this class does no periodic work of its own.
     */
    public void customTask(int tick) {
    }

    /**
     * Session forms get the same three command objects and this listener, which is what lets
     * commandAction's session branch recognise their commands.
     */
    public void setMessageSessionCommands(Form form) {
        form.addCommand(get_sendMessageCommand());
        form.addCommand(get_closeMessageCommand());
        form.addCommand(get_nextMessageCommand());
        form.setCommandListener(this);
    }

    /**
     * Both loops remove index 0 until the collection is empty, so shifting indices cannot skip an
     * entry. The List is cleared first, matching the delete-then-remove order used elsewhere.
     */
    public void clearContactListForm() {
        while (get_ContactListForm().size() > 0) {
            get_ContactListForm().delete(0);
        }
        while (super.contactList.contacts.size() > 0) {
            super.contactList.removeContact(0);
        }
    }
}
