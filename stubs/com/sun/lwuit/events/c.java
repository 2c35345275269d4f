// Stand-in for LWUIT's ActionListener (obfuscated name events.c)
package com.sun.lwuit.events;

public interface c {
    void a(b evt);
}
