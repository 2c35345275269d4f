// Stand-in for LWUIT's StaticAnimation (real name): a still placeholder frame
package com.sun.lwuit;

public class StaticAnimation extends Image {
    public StaticAnimation(int w, int h, int color) {
        super(w, h, color);
    }
}
