// Stand-in for LWUIT's Image (real name)
package com.sun.lwuit;

public class Image extends y {
    /** A blank placeholder image of one colour (used by Resources). */
    public Image(int w, int h, int color) {
        super(y.a(w, h, color).img);
    }
}
