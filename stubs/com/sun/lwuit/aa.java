// Stand-in for LWUIT's TextField (obfuscated name aa)
package com.sun.lwuit;

/**
 * Stub text field: keys edit the text, a password constraint masks it with '*', and the preferred
 * width grows to columns times a 'W'.
 */
public class aa extends r {
    int constraint;
    int columns;
    String inputMode = "abc";
    boolean opt;

    public aa() {
    }

    public aa(int columns) {
        this.columns = columns;
    }

    public int e() {
        return constraint;
    }

    public String f() {
        return text;
    }

    public void a(String inputMode) {
        this.inputMode = inputMode;
    }

    public void b(int constraint) {
        this.constraint = constraint;
        repaint();
    }

    public void c(boolean opt) {
        this.opt = opt;
    }

    public void o(n cmp) {
        nextDown = cmp;
    }

    public void p(n cmp) {
        nextUp = cmp;
    }

    /** Typing: a printable key is appended (up to the max size); '*' or CLEAR (-8) deletes the last one. */
    public void a(int keyCode) {
        if (!editable) {
            return;
        }
        if (keyCode == '*' || keyCode == -8) {
            if (text.length() > 0) {
                b(text.substring(0, text.length() - 1));
            }
        } else if (keyCode >= 32 && keyCode < 127 && text.length() < maxSize) {
            b(text + (char) keyCode);
        }
    }

    boolean eats(int keyCode, int action) {
        return editable && (keyCode >= 32 && keyCode < 127 || keyCode == -8);
    }

    String shown() {
        String s = text;
        if ((constraint & 0x10000) != 0) {
            s = "";
            for (int k = 0; k < text.length(); k++) {
                s += '*';
            }
        }
        return focused && editable ? s + "_" : s;
    }

    protected com.sun.lwuit.geom.b ai() {
        com.sun.lwuit.geom.b d = super.ai();
        d.width = Math.max(d.width, columns * font().b("W") + 4);
        return d;
    }
}
