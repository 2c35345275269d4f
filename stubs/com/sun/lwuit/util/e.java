// Stand-in for LWUIT's Log (obfuscated name util.e): prints to System.out and keeps the recent text
package com.sun.lwuit.util;

public class e {
    private static final StringBuffer text = new StringBuffer();

    /** showLog: the most recent log text in a message box. */
    public static void a() {
        String s;
        synchronized (text) {
            s = text.toString();
        }
        com.sun.lwuit.x.a("Log", s.substring(Math.max(0, s.length() - 1000)), "OK", null);
    }

    public static void a(String s) {
        a(s, 1);
    }

    /** Logs s with level (1 info/debug, 4 error). */
    public static void a(String s, int level) {
        String line = "[" + level + "] " + s;
        System.out.println(line);
        synchronized (text) {
            text.append(line).append('\n');
            if (text.length() > 8000) {
                text.delete(0, text.length() - 4000);
            }
        }
    }
}
