// Stand-in for LWUIT's BoxLayout (obfuscated name layouts.b): axis 1 = X, 2 = Y
package com.sun.lwuit.layouts;

public class b extends c {
    public final int axis;

    public b(int axis) {
        this.axis = axis;
    }
}
