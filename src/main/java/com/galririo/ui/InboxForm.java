package com.galririo.ui;

import com.MobileApplication;
import com.galririo.common.LanguageBundle;
import com.galririo.common.MessageBundle;
import com.sun.lwuit.al;
import com.sun.lwuit.am;
import com.sun.lwuit.b;
import com.sun.lwuit.events.c;
import com.sun.lwuit.events.d;
import com.sun.lwuit.util.e;
import com.sun.lwuit.v;
import com.sun.lwuit.w;
import com.sun.lwuit.x;
import com.sun.lwuit.y;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists the param store entries one row per record and dispatches menu commands by the numeric id
 * given when each command is created.
 */
public final class InboxForm extends w implements d, c {

    private MobileApplication app;

    private b messageList;

    private Vector messages;

    private Hashtable messageIndex;

    private al openCommand;

    private al deleteCommand;

    private al exitCommand;

    private al resetCommand;

    private al viewLogsCommand;

    private al checkNewCommand;

    private al downloadCommand;

    private al setDefaultCommand;

    private y icon;

    private int selectedIndex;

    public InboxForm(final MobileApplication app) {
        super("Application Inbox");
        a(new com.sun.lwuit.layouts.a());
        this.app = app;
        LanguageBundle texts = new LanguageBundle(true);
        // These ids are the ones b(al) switches on: 0 exit, 5 open, 6 delete, 7 reset, 8 logs, 9
        // check new, 10 download, 11 set default.
        exitCommand = new al(texts.translate("EXIT"), 0);
        openCommand = new al(texts.translate("OPEN"), 5);
        f(openCommand);
        f(exitCommand);
        // Optional commands are added only when the setting exists; its value is not inspected.
        // Without the setting, the command field stays null.
        if (app.getSettingValue("MenuShowDelete") != null) {
            deleteCommand = new al(texts.translate("DELETE"), 6);
            f(deleteCommand);
        }
        if (app.getSettingValue("MenuShowReset") != null) {
            resetCommand = new al(texts.translate("RESET"), 7);
            f(resetCommand);
        }
        if (app.getSettingValue("MenuShowViewLogs") != null) {
            viewLogsCommand = new al(texts.translate("VIEW_LOGS"), 8);
            f(viewLogsCommand);
        }
        if (app.getSettingValue("DownloadMenu") != null) {
            downloadCommand = new al(texts.translate("DOWNLOAD"), 10);
            f(downloadCommand);
        }
        if (app.getSettingValue("MenuShowCheckNew") != null) {
            checkNewCommand = new al(texts.translate("CHECK_MESSAGE"), 9);
            f(checkNewCommand);
        }
        if (app.getSettingValue("MenuShowSetAsDefault") != null) {
            setDefaultCommand = new al(texts.translate("SET_AS_DEFAULT"), 11);
            f(setDefaultCommand);
        }
        // If the theme fails to load, rows are simply shown without an icon.
        try {
            icon = MobileApplication.loadTheme("theme").c("selectedAppIcon");
        } catch (final IOException ex) {
            MobileApplication.log(ex.toString());
        }
        messages = new Vector();
        // -1 means there is no row to restore after the next repopulation.
        selectedIndex = -1;
        d(false);
        messageList = new b();
        messageList.a(new com.sun.lwuit.layouts.b(2));
        messageList.d(true);
        setupTitle();
        a("Center", messageList);
    }

    private void setupTitle() {
        v titleBar = o();
        titleBar.f(1);
        // Any failure loading the logo leaves the title bar without one.
        try {
            y logo = MobileApplication.loadTheme("theme").c("titlelogo");
            if (logo != null) {
                titleBar.a(logo);
                titleBar.p(1);
            }
        } catch (final Exception ex) {
            //no logo icon
        }
    }

    /**
     * messageIndex maps a row position to a record id, so it is reset together with messages. Each
     * old row is passed to c(am) before the vector is emptied.
     */
    private void clearMessages() {
        if (messageIndex == null) {
            messageIndex = new Hashtable();
        } else {
            messageIndex.clear();
        }
        messageList.z();
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                c((am) messages.
                                elementAt(i));
            }
            messages.removeAllElements();
        } else {
            messages = new Vector();
        }
    }

    /**
     * Row order follows the Hashtable enumeration, not record id order. Example: rows 0 and 1 may
     * map to record ids 7 and 3.
     */
    private void populateMessages(final Hashtable messageSet) {
        clearMessages();
        String name = null;
        Integer recordId = null;
        Enumeration keys = messageSet.keys();
        int rowCount = 0;
        while (keys.hasMoreElements()) {
            recordId = (Integer) keys.nextElement();
            name = (String) messageSet.get(recordId);
            // Null or empty names are shown as "Unknown" but still map to their record.
            if (name == null || 
                    name.length() == 0) {
                name = "Unknown";
            }
            messageIndex.put(new Integer(rowCount), recordId);
            final v node = new am(name);
            if (icon != null) {
                node.a(icon);
            }
            messages.addElement(node);
            rowCount++;
        }
        // With no records, a placeholder row is added without a messageIndex entry, so opening or
        // deleting it returns false.
        if (rowCount == 0) {
            messages.addElement(new am("Exit application"));
        }
        for (int i = 0; i < messages.size(); i++) {
            am item = (am) messages.elementAt(i);
            item.k(messageList.ap() - com.sun.lwuit.plaf.a
                            .a());
            item.a((c) this);
            item.a((d) this);
            messageList.b(item);
        }
        messageList.ae();
        // A remembered selection is applied once and then cleared, and only while it is still
        // within the new rows' range (the launched app may have removed apps).
        if (selectedIndex != -1 && selectedIndex < messages.size()) {
            h((am) messages.elementAt(selectedIndex));
        }
        selectedIndex = -1;
        e();
    }

    /**
     * Returns false for a row with no mapping or a negative record id. Otherwise the stored
     * address and bytes are passed to runSavedApp.
     */
    private boolean openMessage(final int row) {
        Integer rowKey = new Integer(row);
        if (messageIndex != null && messageIndex.containsKey(rowKey)) {
            Integer recordId = (Integer) messageIndex.get(rowKey);
            if (recordId.intValue() < 0) {
                return false;
            }
            final String addr = app.getParamStore().getString(recordId.intValue());
            final byte[] data = app.getParamStore().getBytes(recordId.intValue());
            app.runSavedApp(recordId.intValue(), data, addr);

            return true;
        }
        return false;
    }

    /**
     * The row and its mapping are removed only when the store delete succeeds. Later rows keep
     * their old keys in messageIndex, so callers repopulate afterwards.
     */
    private boolean deleteMessage(final int row) {
        final Integer rowKey = new Integer(row);
        selectedIndex = -1;
        if (messageIndex != null && messageIndex.containsKey(rowKey)) {
            final Integer recordId = (Integer) messageIndex.get(rowKey);
            if (recordId.intValue() < 0) {
                return false;
            }
            if (app.getParamStore().deleteEntry(recordId.intValue())) {
                messageIndex.remove(rowKey);
                messages.removeElementAt(row);
                return true;
            }
        }
        return false;
    }

    private void showDialog(final String title, final String message) {

        x.a(title, message, "Ok", null);
        e();
    }

    /**
     * Rebuilds the list from every string in the param store and applies any remembered selection.
     */
    public final void refresh() {
        populateMessages(app.getParamStore().getAllStrings());
    }

    /**
     * Handles a row chosen directly, or the open command using the row from N(). The open runs on
     * the calling thread, unlike command 5 in b(al).
     */
    public final void a(final com.sun.lwuit.events.b event) {
        am selectedComponent = null;
        //Determine the node that was selected
        if (event.a() instanceof am) {
            selectedComponent = (am) event.a();
        } else if (event.a() == openCommand) {
            if (N() != null) {
                selectedComponent = (am) N();
            }
        }
        if (selectedComponent != null) {
            enableTransition();
            selectedIndex = messages.indexOf(selectedComponent);
            openMessage(selectedIndex);
        }
    }

    /**
     * Transitions are switched off first and switched back on only for open and for rows chosen
     * directly. Longer work runs on new threads. Any exception thrown here exits the application.
     */
    protected final void b(final al action) {
        disableTransition();
        synchronized (this) {
            try {
              
                if (action.a() == 5) {
                    final am selected = (am) N();
                    // selectedIndex is recorded so the next rebuild can restore it. The worker
                    // thread looks the row up again by identity.
                    selectedIndex = messages.indexOf(selected);
                    enableTransition();
                    (new Thread(new Runnable() {
                                        public void run() {
                                            if (!openMessageAt(InboxForm.this, messages.
                                                            indexOf(selected))) {
                                                // A failed open exits the application.
                                                app.exit();
                                            }
                                        }
                                    })).start();
                } else if (action.a() == 0) {
                    app.exit();
                } else if (action.a() == 6) {
                    // The selection is cleared because the deleted row disappears; the list is
                    // rebuilt from the store afterwards, here on the UI thread that reads it.
                    selectedIndex = -1;

                    final am selected = (am) N();
                    deleteMessageAt(this, messages.indexOf(selected));
                    populateFrom(this, app.getParamStore().getAllStrings());
                } else if (action.a() == 8) {
                    (new Thread(new Runnable() {

                                        public void run() {
                                            e.a();
                                        }
                                    })).start();
                } else if (action.a() == 7) {
                    selectedIndex = -1;
                    try {
                        // Stores are cleared in this order. The first failure skips the remaining
                        // stores and is ignored.
                        app.getMainStore().clearAll();
                        app.getParamStore().clearAll();
                        app.getConfigStore().clearAll();
                        app.getStateStore().clearAll();
                        app.getBinaryStore().clearAll();
                        app.getImageStore().clearAll();
                    } catch (Exception ex) {
                        //ignore
                    }
                    clearMessages();
                    (new Thread(new Runnable() {
                                        public void run() {
                                            showDialogFor(InboxForm.this, "Data reset", 
                                                            MessageBundle.
                                                            getMessage(113));
                                        }
                                    })).start();
                    // After a reset the list holds only the placeholder row, which has no record
                    // mapping.
                    am emptyNode = new am("Exit application");
                    messages.addElement(emptyNode);
                    messageList.b(emptyNode);
                    messageList.ae();
                    e();
                } else if (action.a() == 9) {
                    (new Thread(new Runnable() {

                                        public void run() {
                                            app.sendCodeMessage();
                                        }
                                    })).start();
                } else if (action.a() == 10) {
                    (new Thread(new Runnable() {

                                        public void run() {
                                            app.sendDownloadMenu();
                                        }
                                    })).start();
                } else if (action.a() == 11) {
                    final am selected = (am) N();
                    selectedIndex = messages.indexOf(selected);
                    final int index = selectedIndex;
                    (new Thread(new Runnable() {

                                        public void run() {
                                            // The row's index is taken before the thread starts,
                                            // since a refresh clears selectedIndex. A failure
                                            // exits the application.
                                            if (!setDefaultAt(InboxForm.this, index)) {
                                                app.exit();
                                            } else {
                                                showDialogFor(InboxForm.this, "Set as default",
                                                                "Application \"" +
                                                                selected.f() +
                                                                "\" has been successfully set as default");
                                            }
                                        }
                                    })).start();
                }
            } catch (Exception ex) {
                app.exit();
            }
        }
    }

    /**
     * Replaces the "JmStWf" state entry with the chosen record's address bytes in the default
     * charset. Only the first existing entry is deleted before the new one is added.
     */
    private boolean setAsDefault(final int row) {
        Integer rowKey = new Integer(row);
        if (messageIndex != null && messageIndex.containsKey(rowKey)) {
            Integer recordId = (Integer) messageIndex.get(rowKey);
            if (recordId.intValue() < 0) {
                return false;
            }

            final String addr = app.getParamStore().getString(recordId.intValue());
            int defaultIndex = app.getStateStore().findFirstIndex("JmStWf");
            if (defaultIndex >= 0) {
                app.getStateStore().deleteEntry(defaultIndex);
            }
            app.getStateStore().addEntry("JmStWf", addr.getBytes(), 
                                         0, addr.getBytes().length, null);
            return true;
        }
        return false;
    }

    /**
     * Calls d(false) on every row, then d(true) on the given one, so exactly one row is left set.
     */
    public final void q(final com.sun.lwuit.n component) {
        for (int i = 0; i < messages.size(); i++) {
            ((am) messages.elementAt(i)).d(false);
        }
        ((am) component).d(true);
    }

    public final void r(final com.sun.lwuit.n component) {
    }

    private void enableTransition() {
        b(com.sun.lwuit.animations.a.a(0, false, 1000));
    }

    private void disableTransition() {
        b((com.sun.lwuit.animations.c) null);
    }

    /**
     * These static accessors give the worker Runnables access to the form's private members.
     */
    static Vector getMessages(InboxForm form) {
        return form.messages;
    }

    static boolean openMessageAt(InboxForm form, int index) {
        return form.openMessage(index);
    }

    static MobileApplication getApp(InboxForm form) {
        return form.app;
    }

    static boolean deleteMessageAt(InboxForm form, int index) {
        return form.deleteMessage(index);
    }

    static void populateFrom(InboxForm form, Hashtable hashtable) {
        form.populateMessages(hashtable);
    }

    static void showDialogFor(InboxForm form, String title, String message) {
        form.showDialog(title, message);
    }

    static int getSelectedIndex(InboxForm form) {
        return form.selectedIndex;
    }

    static boolean setDefaultAt(InboxForm form, int index) {
        return form.setAsDefault(index);
    }
}
