// Stand-in for LWUIT's Log (real name)
package com.sun.lwuit.util;

public class Log extends e {
    public static void p(String s) {
        a(s, 1);
    }

    public static void p(String s, int level) {
        a(s, level);
    }
}
