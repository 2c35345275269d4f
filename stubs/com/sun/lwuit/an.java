// Stand-in for LWUIT's Font (obfuscated name an): wraps an lcdui Font
package com.sun.lwuit;

public class an {
    final javax.microedition.lcdui.Font font;

    an(javax.microedition.lcdui.Font font) {
        this.font = font;
    }

    public int b(String s) {
        try {
            return font.stringWidth(s);
        } catch (RuntimeException e) {
            return s.length() * 6;
        }
    }

    int height() {
        try {
            return font.getHeight();
        } catch (RuntimeException e) {
            return 12;
        }
    }
}
