// Stand-in for LWUIT's Button (obfuscated name ae)
package com.sun.lwuit;

import java.util.Vector;

/**
 * The fire key or press() notifies listeners in order, then repaints; focus shows the rollover
 * icon.
 */
public class ae extends v {
    final Vector listeners = new Vector();
    y pressedIcon;
    y rolloverIcon;

    public ae(y icon) {
        super(icon);
        focusable = true;
    }

    ae(String text) {
        super(text);
        focusable = true;
    }

    public String f() {
        return text;
    }

    public void a(com.sun.lwuit.events.c listener) {
        listeners.addElement(listener);
    }

    public void b(y icon) {
        pressedIcon = icon;
    }

    public void c(y icon) {
        rolloverIcon = icon;
        repaint();
    }

    public void j(int size) {
        prefH = size;
        inval();
    }

    /** The fire key presses the button. */
    public void a(int keyCode) {
        if (i.a().e(keyCode) == 8) {
            press();
        }
    }

    /** Fires the action listeners with this button as the source. */
    void press() {
        com.sun.lwuit.events.b evt = new com.sun.lwuit.events.b(this);
        for (int k = 0; k < listeners.size(); k++) {
            ((com.sun.lwuit.events.c) listeners.elementAt(k)).a(evt);
        }
        repaint();
    }

    y shownIcon() {
        return focused && rolloverIcon != null ? rolloverIcon : icon;
    }
}
