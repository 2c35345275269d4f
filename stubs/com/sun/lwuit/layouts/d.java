// Stand-in for LWUIT's FlowLayout (obfuscated name layouts.d)
package com.sun.lwuit.layouts;

public class d extends c {
    public d() {
    }
}
