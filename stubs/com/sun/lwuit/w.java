// Stand-in for LWUIT's Form (obfuscated name w)
package com.sun.lwuit;

import java.util.Vector;

public class w extends b {
    protected boolean o;
    final v title = new v("");
    final Vector commands = new Vector();
    final Vector animations = new Vector();
    al back;
    n focused;
    boolean dirty = true;
    boolean optP = true;
    com.sun.lwuit.animations.c transition;
    /** Top of the content area (below the title). */
    int top;

    public w() {
        this("");
    }

    public w(String title) {
        b(title);
        this.title.parent = this;
        this.title.f(4);
    }

    public boolean l(n cmp) {
        return cmp != null && contains(this, cmp);
    }

    public al b(int index) {
        return index >= 0 && index < commands.size() ? (al) commands.elementAt(index) : null;
    }

    public al v() {
        return back;
    }

    public n N() {
        return focused;
    }

    public v o() {
        return title;
    }

    protected void b(al cmd) {
    }

    protected void l() {
    }

    protected void m() {
    }

    public void Q() {
        commands.removeAllElements();
        repaint();
    }

    /** Replaces the command old with cmd at the same place (or adds cmd if old is absent). */
    public void a(al old, al cmd) {
        int k = indexOf(old);
        if (k >= 0) {
            commands.setElementAt(cmd, k);
        } else {
            f(cmd);
        }
        if (back == old) {
            back = cmd;
        }
        repaint();
    }

    public void a(com.sun.lwuit.animations.d anim) {
        if (!animations.contains(anim)) {
            animations.addElement(anim);
        }
    }

    public void aR() {
        repaint();
    }

    public void b(com.sun.lwuit.animations.c transition) {
        this.transition = transition;
    }

    public void b(com.sun.lwuit.animations.d anim) {
        animations.removeElement(anim);
    }

    public void b(String title) {
        this.title.a(title == null ? "" : title);
    }

    public void d(int keyCode) {
    }

    public void e() {
        i.a().show(this);
    }

    public void e(al cmd) {
        back = cmd;
        repaint();
    }

    public void f(al cmd) {
        if (cmd != null && indexOf(cmd) < 0) {
            commands.addElement(cmd);
            repaint();
        }
    }

    public void g(al cmd) {
        int k = indexOf(cmd);
        if (k >= 0) {
            commands.removeElementAt(k);
            repaint();
        }
    }

    /** Moves the focus to cmp, telling both components and their focus listeners. */
    public void h(n cmp) {
        n old = focused;
        if (old == cmp) {
            return;
        }
        focused = cmp;
        if (old != null) {
            old.m(false);
            for (int k = 0; k < old.focusListeners.size(); k++) {
                ((com.sun.lwuit.events.d) old.focusListeners.elementAt(k)).r(old);
            }
        }
        if (cmp != null) {
            cmp.m(true);
            for (int k = 0; k < cmp.focusListeners.size(); k++) {
                ((com.sun.lwuit.events.d) cmp.focusListeners.elementAt(k)).q(cmp);
            }
            i(cmp);
        }
    }

    /** Scrolls the containers holding cmp so that it is visible. */
    public void i(n cmp) {
        if (!l(cmp)) {
            return;
        }
        for (b p = cmp.parent; p != null; p = p.parent) {
            valid();
            int low = p == this ? top : p.y;
            int high = p == this ? h - i.a().softHeight() : p.y + p.h;
            int d = cmp.y < low ? cmp.y - low : cmp.y + cmp.h > high ? Math.min(cmp.y + cmp.h - high, cmp.y - low) : 0;
            if (d != 0) {
                p.scrollY = Math.max(0, p.scrollY + d);
                dirty = true;
            }
        }
        repaint();
    }

    public void p(boolean opt) {
        optP = opt;
    }

    public void show() {
        e();
    }

    /** keyPressed: the focused component gets the key; up/down/left/right move the focus. */
    public void a(int keyCode) {
        int action = i.a().e(keyCode);
        n f = focused;
        boolean eaten = f != null && f.eats(keyCode, action);
        if (f != null && f != this) {
            f.a(keyCode);
        }
        if (!eaten && (action == 1 || action == 6 || action == 2 || action == 5)) {
            Vector v = new Vector();
            focusables(v);
            if (v.isEmpty()) {
                return;
            }
            int dir = action == 1 || action == 2 ? -1 : 1;
            n next = f == null || action == 2 || action == 5 ? null : dir > 0 ? f.nextDown : f.nextUp;
            if (next == null) {
                int k = v.indexOf(f);
                next = (n) v.elementAt(k < 0 ? 0 : (k + dir + v.size()) % v.size());
            }
            h(next);
        }
    }

    void layoutIfNeeded() {
        if (dirty) {
            dirty = false;
            setBounds(0, 0, i.a().width(), i.a().height());
        }
    }

    void layoutKids() {
        int th = title.prefHeight(w);
        title.setBounds(0, 0, w, th);
        top = th;
        contentH = arrange(-scrollX, th - scrollY, w, h - th - i.a().softHeight(), true);
    }

    /** Gives the focus to the first focusable component if the focused one is gone. */
    void focusFirst() {
        if (focused == null || !l(focused)) {
            Vector v = new Vector();
            focusables(v);
            focused = null;
            h(v.isEmpty() ? null : (n) v.elementAt(0));
        }
    }

    private int indexOf(al cmd) {
        for (int k = 0; k < commands.size(); k++) {
            if (commands.elementAt(k) == cmd) {
                return k;
            }
        }
        return -1;
    }

    public void b(a g) {
        javax.microedition.lcdui.Graphics lg = g.g;
        lg.setClip(0, 0, w, top);
        title.paintFull(g);
        lg.setClip(0, top, w, h - top - i.a().softHeight());
        super.b(g);
        lg.setClip(0, 0, w, h);
    }
}
