// Stand-in for an obfuscated LWUIT static helper (plaf.a): width reserved for the scrollbar
package com.sun.lwuit.plaf;

public class a {
    public static int a() {
        return 4;
    }
}
