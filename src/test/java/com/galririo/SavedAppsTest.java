package com.galririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galririo.db.KeyedRecordStore;
import com.galririo.ui.InboxForm;
import com.galririo.vm.lwuiview.ListScreen;

import org.junit.Test;

/** A script saves itself as an app (K), runs a saved app by name (X), deletes one (x), clears all (D). */
public class SavedAppsTest {

    /** Waits until the server stand-in's last sync carried who=value, then until the inbox shows again. */
    static void awaitSync(Phone phone, String who) throws Exception {
        for (int t = 0; t < 100 && (phone.server.lastForm("sync") == null
                || !who.equals(phone.server.lastForm("sync").get("who"))); t++) {
            Thread.sleep(100);
        }
        assertEquals(who, phone.server.lastForm("sync").get("who"));
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void savesRunsDeletesAndClearsApps() throws Exception {
        Phone phone = new Phone("activation", "false");
        phone.write(new java.io.File(phone.serverDir, "sync/1.hex"), Phone.script("c", ""));
        phone.start().waitFor(ListScreen.class);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        KeyedRecordStore apps = phone.app.getParamStore();
        phone.run("K", "appA", ".", "who|A", "s", "", "c", "");
        awaitSync(phone, "A");
        phone.run("K", "appB", ".", "who|B", "s", "", "c", "");
        awaitSync(phone, "B");
        assertEquals(2, apps.getAllStrings().size());
        assertTrue(apps.getAllStrings().contains("appA"));
        // an unknown name jumps to the given index, a known one runs that app
        phone.run("X", "nope|2", "c", "", "X", "appA|-1");
        awaitSync(phone, "A");
        phone.run("x", "appA", "I", "Deleted|appA", "D", "", "c", "");
        phone.waitFor(ListScreen.class);
        assertTrue(apps.findFirstIndex("appA") < 0 && apps.findFirstIndex("appB") >= 0);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        for (int t = 0; t < 50 && !apps.getAllStrings().isEmpty(); t++) {
            Thread.sleep(100);
        }
        assertTrue(apps.getAllStrings().isEmpty());
    }
}
