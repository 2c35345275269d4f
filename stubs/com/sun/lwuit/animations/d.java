// Stand-in for LWUIT's Animation (obfuscated name animations.d)
package com.sun.lwuit.animations;

public interface d {
    boolean aW();

    void b(com.sun.lwuit.a g);
}
