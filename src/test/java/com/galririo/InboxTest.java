package com.galririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.galririo.common.TextUtils;
import com.galririo.db.KeyedRecordStore;
import com.galririo.ui.InboxForm;
import com.galririo.vm.lwuiview.ListScreen;
import com.sun.lwuit.ae;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The inbox lists the saved apps and runs each of its commands on them. */
public class InboxTest {

    static final int OPEN = 0, EXIT = 1, DELETE = 2, RESET = 3, LOGS = 4, DOWNLOAD = 5, CHECK_NEW = 6, SET_DEFAULT = 7;

    Phone phone;

    void save(String name, String who) throws Exception {
        byte[] app = TextUtils.fromHex(Phone.script(".", "who|" + who, "s", "", "c", ""));
        phone.app.getParamStore().addEntry(name, app, 0, app.length, name);
    }

    /** Moves the inbox focus to the row showing name (Down focuses the first row when none is). */
    void select(String name) throws Exception {
        InboxForm inbox = phone.waitFor(InboxForm.class);
        for (int k = 0; k < 5 && (inbox.N() == null || !name.equals(((ae) inbox.N()).f())); k++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(name, ((ae) inbox.N()).f());
    }

    /** Opens the inbox's command menu and chooses its k-th entry. */
    void command(int k) throws Exception {
        phone.press(Phone.LEFT_SOFT);
        for (int n = 0; n < k; n++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** The title of the open message box (waiting for one), answered with OK. */
    String dialog() throws Exception {
        String title = Phone.dialog().split(": ")[0];
        phone.press(Phone.LEFT_SOFT);
        return title;
    }

    @Test
    public void eachInboxCommandWorksOnTheSavedApps() throws Exception {
        phone = new Phone("activation", "false");
        phone.write(new File(phone.serverDir, "sync/1.hex"), Phone.script("c", ""));
        phone.write(new File(phone.serverDir, "receive/1.hex"), Phone.script(".", "who|N", "s", "", "c", ""));
        phone.write(new File(phone.serverDir, "receive/2.hex"), Phone.script(".", "who|D", "s", "", "c", ""));
        phone.start().waitFor(ListScreen.class);
        save("appA", "A");
        save("appB", "B");
        phone.press(Phone.LEFT_SOFT);
        KeyedRecordStore apps = phone.app.getParamStore();
        // Open: the app runs, marked as launched from the inbox; its row stays selected after
        select("appA");
        command(OPEN);
        SavedAppsTest.awaitSync(phone, "A");
        assertEquals("true", phone.server.lastForm("sync").get("jm_inbox"));
        assertEquals("appA", ((ae) phone.waitFor(InboxForm.class).N()).f());
        // Set as default: the next start launches it from the inbox
        select("appB");
        command(SET_DEFAULT);
        assertEquals("Set as default", dialog());
        assertEquals("appB", phone.app.getStateStore().getStringByKey("JmStWf"));
        MIDletBridge.getMIDletAccess(phone.app).startApp();
        SavedAppsTest.awaitSync(phone, "B");
        assertEquals("true", phone.server.lastForm("sync").get("jm_inbox"));
        select("appA");
        command(DELETE);
        for (int t = 0; t < 50 && apps.findFirstIndex("appA") >= 0; t++) {
            Thread.sleep(100);
        }
        assertEquals(1, apps.getAllStrings().size());
        select("appB");
        command(LOGS);
        assertEquals("Log", dialog());
        // Check new and Download pull a script from the server's receive
        command(CHECK_NEW);
        SavedAppsTest.awaitSync(phone, "N");
        assertEquals("false", phone.server.lastForm("sync").get("jm_inbox"));
        command(DOWNLOAD);
        SavedAppsTest.awaitSync(phone, "D");
        assertTrue(phone.server.lastForm("receive").containsKey("token"));
        command(RESET);
        assertEquals("Data reset", dialog());
        KeyedRecordStore[] stores = {phone.app.getMainStore(), apps, phone.app.getStateStore(),
            phone.app.getConfigStore(), phone.app.getBinaryStore(), phone.app.getImageStore()};
        for (int k = 0; k < stores.length; k++) {
            assertTrue(stores[k].getAllStrings().isEmpty());
        }
        select("Exit application");
        command(EXIT);
        for (int t = 0; t < 50 && MIDletBridge.getCurrentMIDlet() == phone.app; t++) {
            Thread.sleep(100);
        }
        assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());
    }
}
