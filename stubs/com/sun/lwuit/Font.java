// Stand-in for LWUIT's Font (real name)
package com.sun.lwuit;

/**
 * Falls back to one cached default font whenever an lcdui font cannot be created.
 */
public class Font extends an {
    private static Font defaultFont;

    Font(javax.microedition.lcdui.Font font) {
        super(font);
    }

    public static Font createSystemFont(int face, int style, int size) {
        try {
            return new Font(javax.microedition.lcdui.Font.getFont(face, style, size));
        } catch (Throwable e) {
            return getDefaultFont();
        }
    }

    public static synchronized Font getDefaultFont() {
        if (defaultFont == null) {
            javax.microedition.lcdui.Font f = null;
            try {
                f = javax.microedition.lcdui.Font.getDefaultFont();
            } catch (Throwable e) {
            }
            defaultFont = new Font(f);
        }
        return defaultFont;
    }

    public int getFace() {
        return font != null ? font.getFace() : 0;
    }
}
