// Stand-in for LWUIT's Component (obfuscated name n)
package com.sun.lwuit;

import java.util.Vector;

public class n implements com.sun.lwuit.animations.d {
    /** Bounds in screen coordinates, set by the form's layout. */
    int x, y, w, h;
    int prefW = -1, prefH = -1;
    int scrollX, scrollY;
    boolean focusable = true;
    boolean focused;
    boolean flag = true;
    boolean inited;
    b parent;
    Object constraint;
    n nextUp, nextDown;
    final Vector focusListeners = new Vector();
    private final com.sun.lwuit.plaf.d style = new com.sun.lwuit.plaf.d();

    public n() {
    }

    public boolean aW() {
        return false;
    }

    public com.sun.lwuit.plaf.d aS() {
        return style;
    }

    public w L() {
        for (n c = this; c != null; c = c.parent) {
            if (c instanceof w) {
                return (w) c;
            }
        }
        return null;
    }

    public int al() {
        valid();
        return x;
    }

    public int am() {
        valid();
        return y;
    }

    public int ap() {
        valid();
        return w;
    }

    public int aq() {
        valid();
        return h;
    }

    public int au() {
        return getPreferredSize().width;
    }

    /** The preferred size: ai(), overridden by sizes set through i(int), k(int) or setPreferredSize. */
    public com.sun.lwuit.geom.b getPreferredSize() {
        // The preferred size is recomputed from ai() on every call in this stub, while LWUIT's
        // Component caches it until the component is asked to recalculate.
        com.sun.lwuit.geom.b d = ai();
        if (prefW >= 0) {
            d.width = prefW;
        }
        if (prefH >= 0) {
            d.height = prefH;
        }
        return d;
    }

    int prefHeight(int width) {
        return getPreferredSize().height;
    }

    protected com.sun.lwuit.geom.b ai() {
        return new com.sun.lwuit.geom.b(0, 0);
    }

    protected void bb() {
    }

    protected void bc() {
    }

    protected void m(int scrollY) {
        this.scrollY = scrollY;
        inval();
    }

    protected void n(int scrollX) {
        this.scrollX = scrollX;
        inval();
    }

    public void a(int keyCode) {
    }

    public void aT() {
        w f = L();
        if (f != null) {
            f.h(this);
        }
    }

    public void b(a g) {
    }

    public void c(int x, int y) {
    }

    public void d(int x, int y) {
    }

    public void i(int width) {
        prefW = width;
        inval();
    }

    public void j(boolean focusable) {
        this.focusable = focusable;
    }

    public void k(boolean flag) {
        this.flag = flag;
    }

    public void k(int width) {
        prefW = width;
        inval();
    }

    public void m(boolean focused) {
        this.focused = focused;
        repaint();
    }

    /** True if this focused component uses the key itself, so the form must not move focus on it. */
    boolean eats(int keyCode, int action) {
        return false;
    }

    void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /** Lays out the form this component is in, if something changed since its last layout. */
    void valid() {
        w f = L();
        if (f != null) {
            f.layoutIfNeeded();
        }
    }

    void inval() {
        w f = L();
        if (f != null) {
            f.dirty = true;
        }
        repaint();
    }

    void repaint() {
        i.a().repaint();
    }

    /** Calls bc() (on) or bb() on this component and, for containers, its children. */
    void init(boolean on) {
        if (inited != on) {
            inited = on;
            if (on) {
                bc();
            } else {
                bb();
            }
        }
    }

    void paintFull(a g) {
        com.sun.lwuit.plaf.d s = aS();
        if (s.bgColor >= 0 && s.bgTransparency > 0) {
            g.a(s.bgColor);
            g.d(x, y, w, h);
        }
        b(g);
        // A focused component gets a two-pixel frame in the theme's selColor here, whereas LWUIT
        // paints a focused component with its selected style.
        if (focused) {
            g.a(i.color("selColor", 0x0000ff));
            g.g.drawRect(x, y, w - 1, h - 1);
            g.g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    int fg() {
        return aS().fgColor >= 0 ? aS().fgColor : i.color("fgColor", 0);
    }

    an font() {
        return aS().d();
    }
}
