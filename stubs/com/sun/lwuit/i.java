// Stand-in for LWUIT's Display (obfuscated name i): paints the current form on an lcdui Canvas and
// runs the event thread ("EDT") that delivers keys, pointer events, commands, dialogs and animations
package com.sun.lwuit;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stub display singleton: one daemon thread named EDT drains a queue that Canvas callbacks and
 * other threads fill, then ticks the current form's animations at most every 50 ms and repaints
 * when one reports a change. Keys go first to the topmost dialog, then to an open soft-key menu,
 * then to the form. Pointer events and key releases are dropped while a menu or dialog is open,
 * and a press on the bottom bar acts as the left (-6) or right (-7) soft key. dialog() blocks its
 * caller: on the EDT it runs a nested pump until answered, and elsewhere it posts the dialog and
 * waits on its array. paint draws the form, then any menu, dialog and the soft-key bar over it.
 */
public class i implements Runnable {
    private static i instance;
    MIDlet midlet;
    Canvas canvas;
    volatile w current;
    boolean mode;
    /**
     * Queued events: {0, key} pressed, {1, key} released, {2|3|4, x, y} pointer pressed/dragged/released,
     * or a dialog (String[]) opened from another thread.
     */
    private final Vector queue = new Vector();
    private boolean idle;
    private final Thread edt;
    /** Open dialogs, each {title, text, ok, cancel, answer ("1" OK, "0" cancel, null while open)}. */
    private final Vector dialogs = new Vector();
    private Vector menu;
    private int menuIndex;
    private n pressed;

    i() {
        edt = new Thread(this, "EDT");
        edt.setDaemon(true);
        edt.start();
    }

    public static synchronized i a() {
        if (instance == null) {
            instance = new Display();
        }
        return instance;
    }

    public w j() {
        return current;
    }

    /** getGameAction: 1 up, 2 left, 5 right, 6 down, 8 fire, 0 none. */
    public int e(int keyCode) {
        switch (keyCode) {
            case -1: return Canvas.UP;
            case -2: return Canvas.DOWN;
            case -3: return Canvas.LEFT;
            case -4: return Canvas.RIGHT;
            case -5: return Canvas.FIRE;
            default:
                try {
                    // Codes below -5 give 0, and so does any code when no Canvas is attached,
                    // because the call then throws.
                    return keyCode < -5 ? 0 : canvas.getGameAction(keyCode);
                } catch (RuntimeException e) {
                    return 0;
                }
        }
    }

    public int k() {
        try {
            return javax.microedition.lcdui.Display.getDisplay(midlet).numColors();
        } catch (RuntimeException e) {
            // 65536 colours are reported when the display cannot be queried, a fixed value instead
            // of the device's count.
            return 65536;
        }
    }

    public void a(boolean mode) {
        this.mode = mode;
    }

    /** Queues a key press, as the Canvas does (also for tests and scripted driving). */
    public void keyPressed(int keyCode) {
        post(new int[] {0, keyCode});
    }

    public void keyReleased(int keyCode) {
        post(new int[] {1, keyCode});
    }

    /** Returns when every queued event has been handled and the EDT waits for more. */
    public void flush() {
        if (Thread.currentThread() == edt) {
            for (Object event = take(); event != null; event = take()) {
                dispatch(event);
            }
            return;
        }
        synchronized (queue) {
            while (!queue.isEmpty() || !idle) {
                try {
                    queue.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    void attach(MIDlet m) {
        midlet = m;
        if (canvas == null) {
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                    i.this.paint(g);
                }

                protected void keyPressed(int keyCode) {
                    i.this.keyPressed(keyCode);
                }

                protected void keyRepeated(int keyCode) {
                    i.this.keyPressed(keyCode);
                }

                protected void keyReleased(int keyCode) {
                    i.this.keyReleased(keyCode);
                }

                protected void pointerPressed(int x, int y) {
                    post(new int[] {2, x, y});
                }

                protected void pointerDragged(int x, int y) {
                    post(new int[] {3, x, y});
                }

                protected void pointerReleased(int x, int y) {
                    post(new int[] {4, x, y});
                }

                protected void sizeChanged(int w, int h) {
                    if (current != null) {
                        current.dirty = true;
                    }
                }
            };
            canvas.setFullScreenMode(true);
        }
        javax.microedition.lcdui.Display.getDisplay(m).setCurrent(canvas);
    }

    private void post(Object event) {
        synchronized (queue) {
            queue.addElement(event);
            queue.notifyAll();
        }
    }

    public void run() {
        pump(null);
    }

    /** The event loop: runs until dialog d is answered (forever for null), ticking animations. */
    private void pump(String[] d) {
        long nextTick = 0;
        while (d == null || d[4] == null) {
            Object event = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    idle = true;
                    queue.notifyAll();
                    try {
                        queue.wait(50);
                    } catch (InterruptedException e) {
                    }
                    idle = false;
                }
                event = take();
            }
            if (event != null) {
                dispatch(event);
            }
            w f = current;
            if (f != null && System.currentTimeMillis() >= nextTick) {
                nextTick = System.currentTimeMillis() + 50;
                Vector anims = (Vector) f.animations.clone();
                for (int k = 0; k < anims.size(); k++) {
                    try {
                        if (((com.sun.lwuit.animations.d) anims.elementAt(k)).aW()) {
                            repaint();
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private Object take() {
        synchronized (queue) {
            if (queue.isEmpty()) {
                return null;
            }
            Object event = queue.elementAt(0);
            queue.removeElementAt(0);
            return event;
        }
    }

    private void dispatch(Object e) {
        try {
            w f = current;
            int[] event = e instanceof int[] ? (int[]) e : null;
            if (event == null) {
                dialogs.addElement(e);
            } else if (event[0] == 0) {
                key(event[1]);
            } else if (f != null && menu == null && dialogs.isEmpty()) {
                if (event[0] == 1) {
                    f.d(event[1]);
                } else {
                    pointer(f, event[0], event[1], event[2]);
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        repaint();
    }

    private void key(int keyCode) {
        int action = e(keyCode);
        w f = current;
        if (!dialogs.isEmpty()) {
            String[] d = (String[]) dialogs.lastElement();
            if (keyCode == -6 || action == Canvas.FIRE) {
                answer(d, "1");
            } else if (keyCode == -7 && d[3] != null) {
                answer(d, "0");
            }
        } else if (menu != null) {
            if (action == Canvas.UP || action == Canvas.DOWN) {
                menuIndex = (menuIndex + (action == Canvas.UP ? menu.size() - 1 : 1)) % menu.size();
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                al cmd = (al) menu.elementAt(menuIndex);
                menu = null;
                f.b(cmd);
            } else if (keyCode == -7) {
                menu = null;
            }
        } else if (f != null) {
            f.a(keyCode);
            Vector cmds = commands(f);
            if (keyCode == -6 && cmds.size() == 1) {
                f.b((al) cmds.elementAt(0));
            } else if (keyCode == -6 && cmds.size() > 1) {
                menu = cmds;
                menuIndex = 0;
            } else if (keyCode == -7 && f.back != null) {
                f.b(f.back);
            }
        }
    }

    /** Pointer press focuses the component under it; drags and the release go to that component. */
    private void pointer(w f, int type, int px, int py) {
        if (type == 2) {
            pressed = null;
            if (py >= height() - softHeight()) {
                key(px < width() / 2 ? -6 : -7);
                return;
            }
            Vector v = new Vector();
            f.focusables(v);
            for (int k = 0; k < v.size(); k++) {
                n c = (n) v.elementAt(k);
                if (px >= c.x && px < c.x + c.w && py >= c.y && py < c.y + c.h) {
                    pressed = c;
                }
            }
            if (pressed != null) {
                f.h(pressed);
            }
        } else if (pressed != null && type == 3) {
            pressed.c(px, py);
        } else if (pressed != null) {
            pressed.d(px, py);
            if (pressed instanceof ae && px >= pressed.x && px < pressed.x + pressed.w
                    && py >= pressed.y && py < pressed.y + pressed.h) {
                ((ae) pressed).press();
            }
            pressed = null;
        }
    }

    /** The form's commands other than the back command. */
    private static Vector commands(w f) {
        Vector v = new Vector();
        for (int k = 0; k < f.commands.size(); k++) {
            if (f.commands.elementAt(k) != f.back) {
                v.addElement(f.commands.elementAt(k));
            }
        }
        return v;
    }

    /**
     * Makes f current: m() on the old form and bb() on its components, then bc() and l() on f. A
     * form shown again while current keeps its state, but gets a focus if its focused one is gone.
     */
    void show(w f) {
        w old = current;
        menu = null;
        if (old != f) {
            if (old != null) {
                old.m();
                old.init(false);
            }
            // The new form takes over at once; unlike LWUIT, which can play the form's transition,
            // no animation runs here.
            current = f;
            f.dirty = true;
            f.layoutIfNeeded();
            f.init(true);
            f.focusFirst();
            f.l();
        } else {
            f.focusFirst();
        }
        repaint();
    }

    /** A modal message box; blocks (on the EDT in a nested event loop) until it is answered. */
    boolean dialog(String title, String text, String ok, String cancel) {
        String[] d = {title == null ? "" : title, text == null ? "" : text, ok == null ? "OK" : ok, cancel, null};
        if (Thread.currentThread() == edt) {
            dialogs.addElement(d);
            repaint();
            pump(d);
        } else {
            post(d);
            synchronized (d) {
                while (d[4] == null) {
                    try {
                        d.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        return "1".equals(d[4]);
    }

    private void answer(String[] d, String result) {
        dialogs.removeElement(d);
        synchronized (d) {
            d[4] = result;
            d.notifyAll();
        }
    }

    void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    int width() {
        // Without a Canvas the screen is taken as 240 by 320 pixels, a fixed size not read from
        // any device.
        return canvas != null ? canvas.getWidth() : 240;
    }

    int height() {
        return canvas != null ? canvas.getHeight() : 320;
    }

    int softHeight() {
        return Font.getDefaultFont().height() + 4;
    }

    static int color(String key, int def) {
        return com.sun.lwuit.plaf.UIManager.getInstance().color(key, def);
    }

    private void paint(Graphics g) {
        try {
            int width = width(), height = height(), sh = softHeight(), fh = sh - 4;
            a ga = new a(g);
            g.setColor(color("bgColor", 0xffffff));
            g.fillRect(0, 0, width, height);
            g.setFont(Font.getDefaultFont().font);
            w f = current;
            String left = "", right = "";
            if (f != null) {
                f.layoutIfNeeded();
                f.b(ga);
                Vector cmds = commands(f);
                left = cmds.size() == 1 ? label((al) cmds.elementAt(0)) : cmds.size() > 1 ? "Menu" : "";
                right = f.back != null ? label(f.back) : "";
            }
            g.setClip(0, 0, width, height);
            if (menu != null) {
                int top = height - sh - menu.size() * fh - 4;
                box(g, 0, top, width, height - sh - top);
                for (int k = 0; k < menu.size(); k++) {
                    if (k == menuIndex) {
                        g.setColor(color("selColor", 0x0000ff));
                        g.fillRect(2, top + 2 + k * fh, width - 4, fh);
                    }
                    g.setColor(k == menuIndex ? 0xffffff : color("fgColor", 0));
                    y icon = ((al) menu.elementAt(k)).icon;
                    if (icon != null) {
                        ga.a(icon.c(fh - 2), 4, top + 3 + k * fh);
                    }
                    g.drawString(label((al) menu.elementAt(k)), icon != null ? fh + 4 : 4, top + 2 + k * fh, Graphics.TOP | Graphics.LEFT);
                }
                left = "Select";
                right = "Cancel";
            }
            if (!dialogs.isEmpty()) {
                String[] d = (String[]) dialogs.lastElement();
                Vector lines = r.wrap(d[1], Font.getDefaultFont(), width - 12);
                int bh = Math.min((lines.size() + 1) * fh + 8, height - sh - 8);
                int top = (height - sh - bh) / 2;
                box(g, 4, top, width - 8, bh);
                g.setColor(color("barColor", 0xdddddd));
                g.fillRect(5, top + 1, width - 10, fh + 2);
                g.setColor(color("fgColor", 0));
                g.drawString(d[0], 8, top + 2, Graphics.TOP | Graphics.LEFT);
                for (int k = 0; k < lines.size() && (k + 2) * fh + 4 <= bh; k++) {
                    g.drawString((String) lines.elementAt(k), 8, top + 4 + (k + 1) * fh, Graphics.TOP | Graphics.LEFT);
                }
                left = d[2];
                right = d[3] == null ? "" : d[3];
            }
            g.setColor(color("barColor", 0xdddddd));
            g.fillRect(0, height - sh, width, sh);
            g.setColor(color("fgColor", 0));
            g.drawString(left, 2, height - sh + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(right, width - 2, height - sh + 2, Graphics.TOP | Graphics.RIGHT);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void box(Graphics g, int x, int y, int w, int h) {
        g.setColor(color("bgColor", 0xffffff));
        g.fillRect(x, y, w, h);
        g.setColor(color("fgColor", 0));
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static String label(al command) {
        return command.b() == null ? "" : command.b();
    }
}
