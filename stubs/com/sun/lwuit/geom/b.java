// Stand-in for LWUIT's Dimension (obfuscated name geom.b)
package com.sun.lwuit.geom;

public class b {
    public int width;
    public int height;

    public b(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
