// Stand-in for LWUIT's Container (obfuscated name b)
package com.sun.lwuit;

import java.util.Vector;

/**
 * Stub container that keeps its children in order. Adding a child detaches it from its old parent
 * and initialises it when this container's form is current. Removing a child clears the form's
 * focus if that focus lies inside the child, then de-initialises and unlinks it. arrange both
 * measures the children for preferred sizes and, through setBounds, places them shifted by the
 * scroll offset. Painting clips each child to its bounds within the container's clip, skips
 * children whose clip is empty, and restores the clip afterwards.
 */
public class b extends n {
    final Vector kids = new Vector();
    com.sun.lwuit.layouts.c layout;
    boolean scrollable = true;
    boolean optE;
    boolean optG = true;
    int contentH;

    public b() {
        focusable = false;
    }

    public boolean an() {
        return optG;
    }

    public n f(int index) {
        return (n) kids.elementAt(index);
    }

    public int aJ() {
        valid();
        return scrollY;
    }

    public int ah() {
        return kids.size();
    }

    public int av() {
        valid();
        return contentH;
    }

    public int k(n cmp) {
        return kids.indexOf(cmp);
    }

    /** Scrolls the content to vertical offset y. */
    public Object b(int y) {
        m(y);
        return null;
    }

    public void a(com.sun.lwuit.layouts.c layout) {
        this.layout = layout;
        inval();
    }

    /** Adds cmp with a BorderLayout constraint, replacing the component held under the same one. */
    public void a(Object constraint, n cmp) {
        for (int k = kids.size() - 1; k >= 0; k--) {
            if (constraint != null && constraint.equals(f(k).constraint) && f(k) != cmp) {
                c(f(k));
            }
        }
        b(cmp);
        cmp.constraint = constraint;
    }

    public void ae() {
        inval();
        valid();
    }

    public void b(n cmp) {
        if (cmp.parent != null) {
            cmp.parent.c(cmp);
        }
        cmp.constraint = null;
        kids.addElement(cmp);
        cmp.parent = this;
        inval();
        w f = L();
        if (f != null && f == i.a().j()) {
            cmp.init(true);
        }
    }

    /** Removes cmp if it is a child of this container; anything else is ignored. */
    public void c(n cmp) {
        if (cmp == null || cmp.parent != this) {
            return;
        }
        w f = L();
        if (f != null && f.focused != null && contains(cmp, f.focused)) {
            f.focused.m(false);
            f.focused = null;
        }
        cmp.init(false);
        inval();
        kids.removeElement(cmp);
        cmp.parent = null;
    }

    public void d(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void e(boolean opt) {
        optE = opt;
    }

    public void e(int scrollX) {
        n(scrollX);
    }

    public void g(boolean opt) {
        optG = opt;
    }

    public void z() {
        while (!kids.isEmpty()) {
            c(f(kids.size() - 1));
        }
    }

    static boolean contains(n parent, n cmp) {
        for (n c = cmp; c != null; c = c.parent) {
            if (c == parent) {
                return true;
            }
        }
        return false;
    }

    void init(boolean on) {
        super.init(on);
        for (int k = 0; k < kids.size(); k++) {
            f(k).init(on);
        }
    }

    /** Adds the focusable components of this container, depth first, to v. */
    void focusables(Vector v) {
        for (int k = 0; k < kids.size(); k++) {
            n c = f(k);
            if (c.focusable) {
                v.addElement(c);
            }
            if (c instanceof b) {
                ((b) c).focusables(v);
            }
        }
    }

    void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        layoutKids();
    }

    void layoutKids() {
        contentH = arrange(x - scrollX, y - scrollY, w, h, true);
    }

    int prefHeight(int width) {
        return prefH >= 0 ? prefH : arrange(0, 0, width, -1, false);
    }

    protected com.sun.lwuit.geom.b ai() {
        int width = 0;
        int cols = layout instanceof com.sun.lwuit.layouts.e ? ((com.sun.lwuit.layouts.e) layout).columns : 1;
        boolean row = layout instanceof com.sun.lwuit.layouts.d
                || layout instanceof com.sun.lwuit.layouts.b && ((com.sun.lwuit.layouts.b) layout).axis == 1;
        for (int k = 0; k < kids.size(); k++) {
            int pw = f(k).getPreferredSize().width;
            width = row ? width + pw : Math.max(width, pw * cols);
        }
        return new com.sun.lwuit.geom.b(width, arrange(0, 0, w > 0 ? w : i.a().width(), -1, false));
    }

    /**
     * Places the children from origin (ox, oy) in width cw and height ch (-1: as much as needed), or
     * only measures them when apply is false. BorderLayout stacks North, Center and South; GridLayout
     * makes equal cells; a horizontal BoxLayout is one row, FlowLayout wraps rows; anything else is a
     * vertical list. Returns the height of the content.
     */
    int arrange(int ox, int oy, int cw, int ch, boolean apply) {
        int count = kids.size();
        if (layout instanceof com.sun.lwuit.layouts.a) {
            // Only North, South and Center (or a child with no constraint) are found here; LWUIT's
            // BorderLayout also places East and West, which this stub leaves unpositioned.
            n north = part("North"), south = part("South"), center = part("Center");
            int nh = north == null ? 0 : north.prefHeight(cw);
            int sh = south == null ? 0 : south.prefHeight(cw);
            int mh = center == null ? 0 : ch >= 0 ? Math.max(0, ch - nh - sh) : center.prefHeight(cw);
            if (apply) {
                if (north != null) {
                    north.setBounds(ox, oy, cw, nh);
                }
                if (center != null) {
                    center.setBounds(ox, oy + nh, cw, mh);
                }
                if (south != null) {
                    south.setBounds(ox, oy + nh + mh, cw, sh);
                }
            }
            return nh + mh + sh;
        }
        if (layout instanceof com.sun.lwuit.layouts.e) {
            int cols = ((com.sun.lwuit.layouts.e) layout).columns;
            int cellW = cw / cols, rowH = 0;
            for (int k = 0; k < count; k++) {
                rowH = Math.max(rowH, f(k).prefHeight(cellW));
            }
            for (int k = 0; apply && k < count; k++) {
                f(k).setBounds(ox + k % cols * cellW, oy + k / cols * rowH, cellW, rowH);
            }
            return (count + cols - 1) / cols * rowH;
        }
        boolean flow = layout instanceof com.sun.lwuit.layouts.d;
        if (flow || layout instanceof com.sun.lwuit.layouts.b && ((com.sun.lwuit.layouts.b) layout).axis == 1) {
            int cx = 0, cy = 0, rowH = 0, first = 0;
            for (int k = 0; k <= count; k++) {
                int pw = k < count ? Math.min(f(k).getPreferredSize().width, flow ? cw : Integer.MAX_VALUE) : 0;
                if (k == count || flow && cx > 0 && cx + pw > cw) {
                    for (int j = first, jx = 0; apply && j < k; j++) {
                        int jw = Math.min(f(j).getPreferredSize().width, flow ? cw : Integer.MAX_VALUE);
                        f(j).setBounds(ox + jx, oy + cy, jw, rowH);
                        jx += jw;
                    }
                    cy += rowH;
                    cx = 0;
                    rowH = 0;
                    first = k;
                }
                if (k < count) {
                    cx += pw;
                    rowH = Math.max(rowH, f(k).prefHeight(pw));
                }
            }
            return cy;
        }
        int cy = 0;
        for (int k = 0; k < count; k++) {
            int ph = f(k).prefHeight(cw);
            if (apply) {
                f(k).setBounds(ox, oy + cy, cw, ph);
            }
            cy += ph;
        }
        return cy;
    }

    private n part(String constraint) {
        for (int k = 0; k < kids.size(); k++) {
            if (constraint.equals(f(k).constraint) || "Center".equals(constraint) && f(k).constraint == null) {
                return f(k);
            }
        }
        return null;
    }

    /** Paints the children, each clipped to its bounds and to this container. */
    public void b(a g) {
        javax.microedition.lcdui.Graphics lg = g.g;
        int cx = lg.getClipX(), cy = lg.getClipY(), cw = lg.getClipWidth(), ch = lg.getClipHeight();
        for (int k = 0; k < kids.size(); k++) {
            n c = f(k);
            lg.setClip(cx, cy, cw, ch);
            lg.clipRect(c.x, c.y, c.w, c.h);
            if (lg.getClipWidth() > 0 && lg.getClipHeight() > 0) {
                c.paintFull(g);
            }
        }
        lg.setClip(cx, cy, cw, ch);
    }
}
