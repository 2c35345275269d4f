// Stand-in for LWUIT's BorderLayout (obfuscated name layouts.a): "North", "Center", "South"
package com.sun.lwuit.layouts;

public class a extends c {
    public a() {
    }
}
