// Stand-in for LWUIT's Transition (obfuscated name animations.c); transitions are not animated
package com.sun.lwuit.animations;

public class c {
    public final int type;
    public final boolean forward;
    public final int duration;

    c(int type, boolean forward, int duration) {
        this.type = type;
        this.forward = forward;
        this.duration = duration;
    }
}
