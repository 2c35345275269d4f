// Stand-in for LWUIT's Image (obfuscated name y): wraps an lcdui Image
package com.sun.lwuit;

import javax.microedition.lcdui.Graphics;

public class y {
    final javax.microedition.lcdui.Image img;

    y(javax.microedition.lcdui.Image img) {
        this.img = img;
    }

    /** A mutable image filled with one colour. */
    public static y a(int w, int h, int color) {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(color & 0xffffff);
        g.fillRect(0, 0, w, h);
        return new y(img);
    }

    public static y a(int[] rgb, int w, int h) {
        return new y(javax.microedition.lcdui.Image.createRGBImage(rgb, w, h, true));
    }

    public static y b(byte[] data, int offset, int length) {
        return new y(javax.microedition.lcdui.Image.createImage(data, offset, length));
    }

    public a c() {
        return new a(img.getGraphics());
    }

    public y b(int width) {
        return scaled(width, Math.max(1, e() * width / d()));
    }

    public y c(int height) {
        return scaled(Math.max(1, d() * height / e()), height);
    }

    public int d() {
        return img.getWidth();
    }

    public int e() {
        return img.getHeight();
    }

    public int[] i() {
        int[] rgb = new int[d() * e()];
        img.getRGB(rgb, 0, d(), 0, 0, d(), e());
        return rgb;
    }

    private y scaled(int w, int h) {
        int[] src = i();
        int[] dst = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                dst[row * w + col] = src[(row * e() / h) * d() + col * d() / w];
            }
        }
        return a(dst, w, h);
    }
}
