package com.galririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galririo.ui.InboxForm;
import com.galririo.vm.lwuiview.ListScreen;

import org.junit.Test;

/** J1, J3, J4: start, install without activation, registration SMS, start-up workflow once. */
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
    }
}
