// Stand-in for LWUIT's BorderLayout (real name)
package com.sun.lwuit.layouts;

public class BorderLayout extends a {
    public BorderLayout() {
    }
}
