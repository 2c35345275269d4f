// Stand-in for LWUIT's UIManager (obfuscated name plaf.b); UIManager (real name) is the same singleton
package com.sun.lwuit.plaf;

import java.util.Hashtable;

public class b {
    LookAndFeel lookAndFeel = new LookAndFeel();
    public Hashtable props = new Hashtable();

    public static b a() {
        return UIManager.getInstance();
    }

    public LookAndFeel b() {
        return lookAndFeel;
    }

    /** A theme colour ("fgColor", "bgColor", "selColor", hex rrggbb), or def if unset. */
    public int color(String key, int def) {
        try {
            return Integer.parseInt(((String) props.get(key)).trim(), 16);
        } catch (RuntimeException e) {
            return def;
        }
    }
}
