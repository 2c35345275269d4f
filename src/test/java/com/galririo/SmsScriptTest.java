package com.galririo;

import static org.junit.Assert.assertEquals;

import com.galririo.ui.InboxForm;
import com.galririo.vm.lwuiview.ListScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** A script arriving by SMS is stored under its sender and run. */
public class SmsScriptTest {

    @Test
    public void scriptBySmsIsStoredAndRun() throws Exception {
        Phone phone = new Phone("activation", "false").start();
        phone.waitFor(ListScreen.class);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);

        byte[] script = com.galririo.common.TextUtils.fromHex(Phone.script("I", "SMS app|Arrived"));
        // Written under a temporary name and then renamed, so the file named after the sender only
        // appears once its content is complete.
        File part = new File(phone.smsDir, "inbox/.part");
        part.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(part);
        out.write(script);
        out.close();
        part.renameTo(new File(phone.smsDir, "inbox/+61400000000.1.txt"));

        phone.waitFor(ListScreen.class);
        int id = phone.app.getMainStore().findFirstIndex("sms://+61400000000");
        assertEquals(new String(script), new String(phone.app.getMainStore().getBytes(id)));
    }
}
