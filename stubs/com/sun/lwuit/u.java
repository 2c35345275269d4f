// Stand-in for LWUIT's List (obfuscated name u)
package com.sun.lwuit;

import java.util.Vector;

public class u extends n {
    Vector items = new Vector();
    com.sun.lwuit.list.c renderer;
    int selected;
    boolean opt = true;

    public u() {
    }

    public boolean aj() {
        return false;
    }

    public int aI() {
        return scrollX;
    }

    public Object d() {
        return selected >= 0 && selected < items.size() ? items.elementAt(selected) : null;
    }

    public void a(com.sun.lwuit.list.a model) {
        items = model.items;
        selected = 0;
        inval();
    }

    public void a(com.sun.lwuit.list.c renderer) {
        this.renderer = renderer;
        inval();
    }

    public void a(Object item) {
        items.addElement(item);
        inval();
    }

    public void b(boolean opt) {
        this.opt = opt;
    }

    public void b(com.sun.lwuit.geom.b size) {
        prefW = size.width;
        prefH = size.height;
        inval();
    }

    public void f(int index) {
        selected = index;
        repaint();
    }

    public void o(int scrollX) {
        n(scrollX);
    }

    /** Up and down move the selection. */
    public void a(int keyCode) {
        int action = i.a().e(keyCode);
        if (eats(keyCode, action)) {
            f(selected + (action == 1 ? -1 : 1));
        }
    }

    boolean eats(int keyCode, int action) {
        return action == 1 && selected > 0 || action == 6 && selected < items.size() - 1;
    }

    /** The component showing row index (through the renderer, or a label of the item's text). */
    n cell(int index) {
        Object item = items.elementAt(index);
        // With no renderer set, each row here is a fresh label of the item's text, whereas LWUIT's
        // List always has a renderer, a default one unless another is set.
        return renderer != null ? renderer.a(this, item, index, index == selected) : new v(String.valueOf(item));
    }

    public com.sun.lwuit.geom.b ai() {
        int width = 0, height = 0;
        for (int k = 0; k < items.size(); k++) {
            com.sun.lwuit.geom.b d = cell(k).getPreferredSize();
            width = Math.max(width, d.width);
            height += d.height;
        }
        return new com.sun.lwuit.geom.b(width, height);
    }

    /** Paints the rows, scrolled so that the selected one is visible. */
    public void b(a g) {
        int rowY = 0, sy = 0, sh = 0;
        for (int k = 0; k < items.size(); k++) {
            int rh = cell(k).getPreferredSize().height;
            if (k == selected) {
                sy = rowY;
                sh = rh;
            }
            rowY += rh;
        }
        scrollY = Math.max(0, Math.min(scrollY, sy));
        if (sy + sh > scrollY + h) {
            scrollY = sy + sh - h;
        }
        rowY = y - scrollY;
        for (int k = 0; k < items.size() && rowY < y + h; k++) {
            n c = cell(k);
            com.sun.lwuit.geom.b d = c.getPreferredSize();
            if (rowY + d.height > y) {
                c.setBounds(x - scrollX, rowY, Math.max(d.width, w + scrollX), d.height);
                c.paintFull(g);
            }
            rowY += d.height;
        }
    }
}
