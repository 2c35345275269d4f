/*
 * Unit checks of TextUtils form encoding, date parsing and template expansion.
 */
package com.galririo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The text helpers of script variables and submits: form encoding, dates, number formatting. */
public class TextUtilsTest {

    @Test
    public void queryEncodesEveryValue() throws Exception {
        Hashtable form = new Hashtable();
        Vector list = new Vector();
        list.addElement("a&b=c");
        form.put("k", list);
        // A Vector value is encoded through its element, and '&' and '=' are percent-escaped in
        // lower-case hex.
        assertEquals("k=a%26b%3dc", new String(new TextUtils().toQueryBytes(form, ""), "UTF-8"));
        form.put("k", "Caf\u00e9 \ud83d\ude00");
        // The prefix comes first, joined by '&'; é takes two UTF-8 bytes, the surrogate pair four,
        // and the space becomes '+'.
        assertEquals("x=1&k=Caf%c3%a9+%f0%9f%98%80", new String(new TextUtils().toQueryBytes(form, "x=1"), "UTF-8"));
    }

    @Test
    public void unknownMonthGivesNoDate() {
        assertNull(new TextUtils().parseAscTime("Sun Nox 6 08:49 GMT 1994"));
    }

    @Test
    public void keepsTheZeroEndingAnExponent() {
        Hashtable vars = new Hashtable();
        vars.put("n", new Double(1e10));
        // Double.toString gives 1.0E10, and the expansion must not trim its trailing zero.
        assertEquals("1.0E10", new TextUtils().expandTemplate(null, vars, "$n", null, null));
    }
}
