// Stand-in for LWUIT's ActionEvent (obfuscated name events.b)
package com.sun.lwuit.events;

public class b {
    private final Object source;

    public b(Object source) {
        this.source = source;
    }

    public Object a() {
        return source;
    }
}
