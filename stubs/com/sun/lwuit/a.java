// Stand-in for LWUIT's Graphics (obfuscated name a): wraps lcdui Graphics, in screen coordinates
package com.sun.lwuit;

import javax.microedition.lcdui.Graphics;

public class a {
    final Graphics g;

    a(Graphics g) {
        this.g = g;
    }

    public void a(y img, int x, int y) {
        if (img != null) {
            g.drawImage(img.img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void a(int rgb) {
        g.setColor(rgb & 0xffffff);
    }

    public void d(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    void text(String s, int x, int y) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
