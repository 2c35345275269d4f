// Stand-in for LWUIT's Display (real name): the same singleton as i
package com.sun.lwuit;

import javax.microedition.midlet.MIDlet;

public class Display extends i {
    Display() {
    }

    public static Display getInstance() {
        return (Display) a();
    }

    /** Puts the toolkit's Canvas on the MIDlet's screen. */
    public static void init(MIDlet midlet) {
        a().attach(midlet);
    }
}
