// Stand-in for LWUIT's Dialog (obfuscated name x): the static modal message box
package com.sun.lwuit;

public class x {
    /** Shows title and text with ok (left soft key or fire) and cancel (right soft key, if not null); true for ok. */
    public static boolean a(String title, String text, String ok, String cancel) {
        return i.a().dialog(title, text, ok, cancel);
    }
}
