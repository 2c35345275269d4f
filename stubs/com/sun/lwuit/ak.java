// Stand-in for LWUIT's CheckBox (obfuscated name ak)
package com.sun.lwuit;

/**
 * Pressing toggles the selection before firing the listeners.
 */
public class ak extends ae {
    boolean selected;

    public ak(String text) {
        super(text);
    }

    public boolean a() {
        return selected;
    }

    public void a(boolean selected) {
        this.selected = selected;
        repaint();
    }

    void press() {
        selected = !selected;
        super.press();
    }

    String mark() {
        return selected ? "[x] " : "[ ] ";
    }
}
