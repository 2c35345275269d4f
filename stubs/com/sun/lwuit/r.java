// Stand-in for LWUIT's TextArea (obfuscated name r)
package com.sun.lwuit;

import java.util.Vector;

public class r extends n {
    String text = "";
    boolean editable = true;
    boolean grow;
    int maxSize = 124;
    int align = 1;
    int rows = 1;

    public r() {
    }

    public r(String text) {
        b(text);
    }

    public int m() {
        return wrap(shown(), font(), ap() > 0 ? w : i.a().width()).size();
    }

    public void a(boolean editable) {
        this.editable = editable;
    }

    public void b(String text) {
        this.text = text == null ? "" : text;
        inval();
    }

    public void d(boolean grow) {
        this.grow = grow;
    }

    public void e(int maxSize) {
        this.maxSize = maxSize;
    }

    public void f(int align) {
        this.align = align;
        repaint();
    }

    public void o(int rows) {
        this.rows = rows;
        inval();
    }

    String shown() {
        return text;
    }

    int prefHeight(int width) {
        return prefH >= 0 ? prefH : Math.max(rows, wrap(shown(), font(), width).size()) * font().height() + 4;
    }

    protected com.sun.lwuit.geom.b ai() {
        Vector lines = wrap(shown(), font(), i.a().width());
        int width = 0;
        for (int k = 0; k < lines.size(); k++) {
            width = Math.max(width, font().b((String) lines.elementAt(k)));
        }
        return new com.sun.lwuit.geom.b(width + 4, prefHeight(i.a().width()));
    }

    public void b(a g) {
        Vector lines = wrap(shown(), font(), w);
        g.g.setFont(font().font);
        g.a(fg());
        if (editable && focusable) {
            g.g.drawRect(x, y, w - 1, h - 1);
        }
        for (int k = 0; k < lines.size(); k++) {
            String line = (String) lines.elementAt(k);
            int lw = font().b(line);
            g.text(line, align == 3 ? x + w - lw - 2 : align == 4 ? x + (w - lw) / 2 : x + 2, y + 2 + k * font().height());
        }
    }

    /** Breaks s into lines that fit width, at newlines and spaces (long words are cut). */
    static Vector wrap(String s, an f, int width) {
        Vector lines = new Vector();
        width = Math.max(width - 4, 20);
        int start = 0;
        while (start <= s.length()) {
            int nl = s.indexOf('\n', start);
            int end = nl < 0 ? s.length() : nl;
            int cut = end;
            while (cut > start + 1 && f.b(s.substring(start, cut)) > width) {
                int space = s.lastIndexOf(' ', cut - 1);
                cut = space > start ? space : cut - 1;
            }
            lines.addElement(s.substring(start, cut));
            start = cut < end ? (s.charAt(cut) == ' ' ? cut + 1 : cut) : end + 1;
            if (nl < 0 && cut == end) {
                break;
            }
        }
        return lines;
    }
}
