// Stand-in for LWUIT's Dialog (real name)
package com.sun.lwuit;

public class Dialog extends x {
    public static boolean show(String title, String text, String ok, String cancel) {
        return a(title, text, ok, cancel);
    }
}
