/*
 * Takes a freshly installed phone through activation and checks what reaches the server and the
 * stores at each step. The phone number is typed with a leading 0 and arrives as JmClientId
 * 44712345678, after which the sub-state is GotPIN. Reopening the activate screen, a two-digit
 * code is refused without any loadClientSettings post, and the four-digit 1234 is accepted and
 * leaves the app Activated with the device id stored.
 */
package com.galririo;

import static org.junit.Assert.assertEquals;

import com.galririo.vm.lwuiview.ListScreen;
import com.galririo.vm.lwuiview.MessageScreen;
import com.galririo.vm.lwuiview.RegisterScreen;

import org.junit.Test;

/** PIN screen, phone number, register, activation code (a wrong length refused), settings. */
public class ActivationTest {

    @Test
    public void activatesWithTheCodeFromTheServer() throws Exception {
        Phone phone = new Phone("activation", "true").start();
        phone.waitFor(MessageScreen.class);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitFor(RegisterScreen.class);
        phone.type("0712345678");
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitFor(MessageScreen.class);
        assertEquals("44712345678", phone.server.lastForm("register").get("JmClientId"));
        assertEquals("GotPIN", phone.app.getStateStore().getStringByKey("AppSubState"));

        // what the next start shows
        phone.app.showActivateScreen();
        phone.waitFor(RegisterScreen.class);
        // Only "12" is entered here, so no loadClientSettings form may have been posted yet; the
        // second FIRE answers the refusal before "34" completes the code.
        phone.type("12");
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(null, phone.server.lastForm("loadClientSettings"));
        phone.type("34");
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitFor(ListScreen.class);
        assertEquals("1234", phone.server.lastForm("loadClientSettings").get("JmValidationCode"));
        assertEquals("Activated", phone.app.getStateStore().getStringByKey("AppState"));
        assertEquals("4400000001", phone.app.getConfigStore().getStringByKey("JmDeviceId"));
    }
}
