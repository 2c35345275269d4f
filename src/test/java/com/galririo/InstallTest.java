package com.galririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galririo.common.ServerConfig;
import com.galririo.http.CipherException;
import com.galririo.http.HttpCipher;
import com.galririo.ui.InboxForm;
import com.galririo.vm.lwuiview.ListScreen;

import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, install without activation, registration SMS, start-up workflow once. */
public class InstallTest {

    @Test
    public void installsRegistersAndRunsTheStartupWorkflow() throws Exception {
        Phone phone = new Phone("activation", "false").start();
        phone.waitFor(ListScreen.class);
        assertEquals("Registered", phone.app.getStateStore().getStringByKey("AppState"));
        assertEquals("http://localhost:8280/", phone.app.getConfigStore().getStringByKey("JmServiceUrl"));
        assertTrue(phone.sentSms().contains("sms://+15550100\tjm_register 4400000001"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        assertTrue(phone.app.getStateStore().findFirstIndex("JmStartupRun") >= 0);
        // a later start with no saved app and no default app shows the inbox, not the wait screen
        MIDletBridge.getMIDletAccess(phone.app).startApp();
        phone.waitFor(InboxForm.class);

        // the keys the server sent frame and encrypt a body that decrypts back, and a changed byte is caught
        ServerConfig keys = new ServerConfig(phone.app);
        keys.reload();
        HttpCipher cipher = new HttpCipher(keys, "4400000001", "1.0.0");
        Hashtable headers = new Hashtable();
        byte[] body = cipher.encryptRequest("a=1&b=2".getBytes(), headers);
        int ki = Integer.parseInt((String) headers.get("X-GalriRio-Ki"));
        int len = Integer.parseInt((String) headers.get("X-GalriRio-Len"));
        assertTrue(ki >= 0 && ki < 3);
        assertEquals("a=1&b=2", new String(cipher.decryptResponse(body, ki, len)));
        body[0] ^= 1;
        try {
            cipher.decryptResponse(body, ki, len);
            fail();
        } catch (CipherException expected) {
        }
    }
}
