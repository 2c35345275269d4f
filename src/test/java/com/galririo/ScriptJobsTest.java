package com.galririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galririo.ui.InboxForm;
import com.galririo.ui.ScriptRunner;
import com.galririo.vm.lwuiview.LabelScreen;
import com.galririo.vm.lwuiview.ListScreen;
import com.sun.lwuit.i;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Scripts run as SmsReceiver runs them, driven by keys; the values they collect
 * are read from what their closing 's' sent to the server stand-in. The last test by name exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest {

    private static final int OK = Phone.LEFT_SOFT, BACK = Phone.RIGHT_SOFT;
    private static Phone phone;

    @BeforeClass
    public static void install() throws Exception {
        phone = new Phone("activation", "false");
        phone.write(new File(phone.serverDir, "files/value.txt"), "41");
        phone.write(new File(phone.serverDir, "sync/1.txt"), "Thanks");
        phone.start();
        phone.waitFor(ListScreen.class);
        at("Welcome", OK);
        phone.waitFor(InboxForm.class);
    }

    /** The texts of the current form (title first), '|' between. */
    private static String shown() throws Exception {
        i.a().flush();
        return Phone.text(i.a().j());
    }

    /** Waits until a screen titled title shows, then presses the keys. */
    private static void at(String title, int... keys) throws Exception {
        for (int t = 0; t < 100 && !shown().startsWith("|" + title + "|"); t++) {
            Thread.sleep(100);
        }
        Thread.sleep(100); // the script's thread may still be filling the screen
        assertTrue(shown(), shown().startsWith("|" + title + "|"));
        phone.press(keys);
    }

    private static void at(String title, String typed, int... keys) throws Exception {
        at(title);
        phone.type(typed);
        phone.press(keys);
    }

    /** Dismisses the server's reply to 's' and returns the form it received. */
    private static Map<String, String> sent() throws Exception {
        phone.waitFor(LabelScreen.class);
        phone.press(OK);
        phone.waitFor(InboxForm.class);
        return phone.server.lastForm("sync");
    }

    @Test
    public void messageCallBrowser() throws Exception {
        Map<String, String> before = phone.server.lastForm("sync");
        phone.run("I", "Hello|How are you?", "E", "tel:+61400000001", "E", "http://localhost:8280/files/value.txt",
                "I", "Done|Called", "s", "");
        at("Hello", OK);
        at("Phone call", OK);
        at("Web call", OK);
        at("Done", BACK);
        at("Hello", BACK);
        phone.waitFor(InboxForm.class);
        assertSame(before, phone.server.lastForm("sync"));
    }

    @Test
    public void menuStoresTheChosenValue() throws Exception {
        phone.run("S", "drink|Drink|Tea,T|Coffee,C|Water,W", "I", "Chosen|You chose $drink",
                "S", "drink|Again|Tea,T|Coffee,C|Water,W", "s", "");
        at("Drink", Phone.DOWN, Phone.FIRE);
        at("Chosen");
        assertTrue(shown().endsWith("|You chose Coffee"));
        phone.press(OK);
        at("Again", Phone.DOWN, OK);
        assertEquals("W", sent().get("drink"));
    }

    @Test
    public void chooseBranchBackUnwindJump() throws Exception {
        phone.run("C", "1,=;/", "p", "cmd_enpath", "B", "drink|Drink|Tea,3|Coffee,7",
                "B", "milk|Milk?|Yes,5|Change drink,4", "P", "", "T", "qty|Cups|2", "J", "\u0008",
                "I", "Coffee|Strong", "s", "");
        at("Drink", Phone.DOWN, Phone.FIRE);
        at("Coffee", BACK);
        at("Drink", Phone.UP, Phone.FIRE);
        at("Milk?", Phone.DOWN, Phone.FIRE);
        at("Drink", Phone.FIRE);
        at("Milk?", Phone.UP, Phone.FIRE);
        at("Cups", "2", OK);
        Map<String, String> form = sent();
        assertEquals("Tea", form.get("drink"));
        assertEquals("Yes", form.get("milk"));
        assertEquals("2", form.get("Tea/Yes/qty"));
    }

    @Test
    public void multiSelectKeepsTheCheckedValues() throws Exception {
        phone.run("M", "extras|Extras|Sugar,S|Milk,M|Lemon,L", "I", "Done|Thanks", "s", "");
        at("Extras", Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, OK);
        at("Done", BACK);
        // back on the boxes: Sugar and Lemon are checked, Lemon has the focus
        at("Extras", Phone.FIRE, Phone.UP, Phone.FIRE, OK);
        at("Done", OK);
        assertEquals("S,M", sent().get("extras"));
    }

    @Test
    public void textInputRefusesWhatItsOptionForbids() throws Exception {
        phone.run("T", "name|Name|0|2|10", "T", "email|E-mail|1", "T", "age|Age|2", "T", "phone|Phone|3",
                "T", "site|Site|4", "T", "price|Price|5", "T", "pin|PIN|9|4|4", "s", "");
        at("Name", OK, OK);
        at("Name", "A", OK, OK);
        at("Name", "nn", OK);
        at("E-mail", "ann", OK, OK);
        at("E-mail", "@x.org", OK);
        at("Age", "4x", OK, OK);
        at("Age", "*2", OK);
        at("Phone", "12+3", OK, OK);
        at("Phone", "****+614", OK);
        at("Site", "www.x.org", OK);
        at("Price", "1.2.3", OK, OK);
        at("Price", "**5", OK);
        at("PIN", "12345", OK, OK);
        at("PIN", "*", OK);
        Map<String, String> form = sent();
        assertEquals("Ann|ann@x.org|42|+614|www.x.org|1.25|1234", form.get("name") + "|" + form.get("email") + "|"
                + form.get("age") + "|" + form.get("phone") + "|" + form.get("site") + "|" + form.get("price")
                + "|" + form.get("pin"));
    }

    @Test
    public void dateAndTimeInput() throws Exception {
        phone.run("T", "born|Born|6|1", "T", "meet|Meeting|7", "T", "alarm|Alarm|8|1", "s", "");
        at("Born", OK, OK);
        at("Born", "30", Phone.DOWN);
        phone.type("2");
        phone.press(Phone.DOWN);
        phone.type("1990");
        phone.press(OK);
        assertEquals("Required: Please enter a valid value.", Phone.dialog());
        phone.press(OK, Phone.UP, Phone.UP);
        phone.type("*1");
        phone.press(Phone.DOWN);
        phone.type("*12");
        phone.press(OK);
        at("Meeting", "1", Phone.DOWN);
        phone.type("2");
        phone.press(Phone.DOWN);
        phone.type("24");
        phone.press(OK, OK);
        phone.type("**2024");
        phone.press(Phone.DOWN);
        phone.type("9");
        phone.press(Phone.DOWN);
        phone.type("30");
        phone.press(OK);
        at("Alarm", "25", Phone.DOWN);
        phone.type("5");
        phone.press(OK, OK, Phone.UP);
        phone.type("**7");
        phone.press(OK);
        Map<String, String> form = sent();
        assertTrue(form.get("born"), form.get("born").matches("Mon Dec 31 .* 1990"));
        assertTrue(form.get("meet"), form.get("meet").matches("Thu Feb 01 09:30:00 .* 2024"));
        assertTrue(form.get("alarm"), form.get("alarm").contains(" 07:05:00 "));
    }

    @Test
    public void variablesMathsFormattingFetch() throws Exception {
        phone.run("=", "stock|0|http://localhost:8280/files/value.txt", "+", "stock|1", "k", "total|$stock*2+0.5",
                ".", "greet|Hi", ".", "greet| $stock", "=", "tmp|x", "!", "tmp", "H", "Order",
                "=", "row|2", "$", "row", "T", "qty|Quantity|2", "]", "", "^", "row", "S", "size|Size|Small,S|Large,L",
                "[", "", "=", "price|unknown|http://localhost:8280/files/none.txt",
                "I", "Summary|$greet, total $total", "s", "");
        at("Quantity", "5", OK);
        at("Size", Phone.DOWN, OK);
        at("Summary");
        assertTrue(shown().endsWith("|Hi 42, total 84.50"));
        phone.press(OK);
        Map<String, String> form = sent();
        assertEquals("42|84.5|Hi 42|Order|5|L|unknown|null", form.get("stock") + "|" + form.get("total") + "|"
                + form.get("greet") + "|" + form.get("jm_header_7") + "|" + form.get("qty2") + "|"
                + form.get("2size") + "|" + form.get("price") + "|" + form.get("tmp"));
    }

    @Test
    public void callbackHoldingTheRunnerWhileTheScriptMovesOn() throws Exception {
        final ScriptRunner runner = (ScriptRunner) Phone.field(phone.app, "scriptRunner");
        phone.run("I", "First|One", "I", "Second|Two");
        at("First");
        // as a synchronized callback (onResponse, onConfirm...) that signals after the script went on
        Thread callback = new Thread() {
            public void run() {
                synchronized (runner) {
                    try {
                        phone.press(OK);
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    runner.signalResult(-1);
                }
            }
        };
        callback.start();
        callback.join(5000);
        assertFalse(callback.isAlive());
        at("Second", OK);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void withConditionsTheScriptBranchesEndsAndExits() throws Exception {
        phone.run("o", "Again|1", "T", "age|Age|2", "?", "age|>=|18|5|3", "I", "Sorry|Too young", "c", "",
                "n", "Again", "I", "Welcome|Age $age", "s", "", "e", "1", "I", "Never|shown");
        at("Age", "17", OK, OK);
        // the shortcut soft key in the command menu, after OK
        at("Sorry", OK, Phone.DOWN, Phone.FIRE);
        at("Age", "**21", OK, OK);
        at("Welcome", OK);
        assertEquals("21", sent().get("age"));
        Thread.sleep(500);
        assertEquals(InboxForm.class, i.a().j().getClass());
        // "!=" on a number and on a date takes the success and the failure index
        phone.run("=", "n|7", "=", "d|Sun Nov 6 08:49 GMT 1994", "?", "n|!=|8|4|3", "I", "Wrong|Fell through",
                "?", "d|!=|Sun Nov 6 08:49 GMT 1994|3|6", "c", "", "I", "Right|Both differ as they should");
        at("Right", OK);
        phone.waitFor(InboxForm.class);
        phone.run("I", "Bye|Exit now", "e", "0");
        at("Bye", OK);
        for (int t = 0; t < 50 && MIDletBridge.getCurrentMIDlet() == phone.app; t++) {
            Thread.sleep(100);
        }
        assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());
    }
}
