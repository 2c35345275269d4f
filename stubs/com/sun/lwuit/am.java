// Stand-in for LWUIT's RadioButton (obfuscated name am)
package com.sun.lwuit;

/**
 * Pressing only selects, never deselects, then fires listeners.
 */
public class am extends ae {
    boolean selected;

    public am(String text) {
        super(text);
    }

    public void a(com.sun.lwuit.events.d listener) {
        focusListeners.addElement(listener);
    }

    public void d(boolean selected) {
        this.selected = selected;
        repaint();
    }

    void press() {
        selected = true;
        super.press();
    }

    String mark() {
        return selected ? "(o) " : "( ) ";
    }
}
