// Stand-in for LWUIT's CommonTransitions (obfuscated name animations.a)
package com.sun.lwuit.animations;

public class a {
    public static c a(int type, boolean forward, int duration) {
        return new c(type, forward, duration);
    }
}
