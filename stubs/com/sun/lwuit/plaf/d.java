// Stand-in for LWUIT's Style (obfuscated name plaf.d); -1 colours mean "use the theme's"
package com.sun.lwuit.plaf;

import com.sun.lwuit.Font;
import com.sun.lwuit.an;

public class d {
    public int bgColor = -1;
    public int fgColor = -1;
    public int bgTransparency;
    public c border;
    public final int[] padding = {1, 1, 1, 1};
    public final int[] margin = {0, 0, 0, 0};
    public an font;

    public an d() {
        if (font == null) {
            Object f = UIManager.getInstance().props.get("font");
            font = f instanceof an ? (an) f : Font.getDefaultFont();
        }
        return font;
    }

    public int a() {
        return bgColor;
    }

    public void a(c border) {
        this.border = border;
    }

    public void a(int rgb) {
        bgColor = rgb;
    }

    public void b(int rgb) {
        fgColor = rgb;
    }

    public void a(int top, int bottom, int left, int right) {
        set(padding, top, bottom, left, right);
    }

    public void b(int top, int bottom, int left, int right) {
        set(margin, top, bottom, left, right);
    }

    public void e(int transparency) {
        bgTransparency = transparency;
    }

    private static void set(int[] a, int top, int bottom, int left, int right) {
        a[0] = top;
        a[1] = bottom;
        a[2] = left;
        a[3] = right;
    }
}
