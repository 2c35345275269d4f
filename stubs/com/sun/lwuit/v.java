// Stand-in for LWUIT's Label (obfuscated name v)
package com.sun.lwuit;

public class v extends n {
    String text = "";
    y icon;
    int align = 1;
    int valign = 4;
    int textPosition = 3;
    int gap = 2;
    boolean tickerEnabled = true;
    boolean ticking;
    long tickerStart;
    int tickerOffset;

    public v(y icon) {
        this.icon = icon;
        focusable = false;
    }

    public v(String text) {
        a(text);
        focusable = false;
    }

    public int b() {
        return gap;
    }

    public void a(y icon) {
        this.icon = icon;
        inval();
    }

    public void a(String text) {
        this.text = text == null ? "" : text;
        inval();
    }

    /** startTicker: after delay ms the text scrolls if it is wider than the label. */
    public void a(long delay, boolean rightToLeft) {
        ticking = true;
        tickerStart = System.currentTimeMillis() + delay;
        tickerOffset = 0;
        w f = L();
        if (f != null) {
            f.a(this);
        }
    }

    public void c(boolean enabled) {
        tickerEnabled = enabled;
    }

    public void e(int gap) {
        this.gap = gap;
        inval();
    }

    public void f(int align) {
        this.align = align;
        repaint();
    }

    public void m() {
        ticking = false;
        tickerOffset = 0;
        w f = L();
        if (f != null) {
            f.b((com.sun.lwuit.animations.d) this);
        }
    }

    public void o(int valign) {
        this.valign = valign;
        repaint();
    }

    public void p(int position) {
        textPosition = position;
        inval();
    }

    public boolean aW() {
        if (!ticking || !tickerEnabled || System.currentTimeMillis() < tickerStart) {
            return false;
        }
        int tw = font().b(text);
        if (tw <= w) {
            return false;
        }
        tickerOffset = (tickerOffset + 2) % (tw + w);
        return true;
    }

    /** Text drawn before the label text (the selection mark of radio buttons and check boxes). */
    String mark() {
        return "";
    }

    y shownIcon() {
        return icon;
    }

    private boolean stacked() {
        return textPosition == 0 || textPosition == 2;
    }

    protected com.sun.lwuit.geom.b ai() {
        y img = shownIcon();
        String t = mark() + text;
        int tw = t.length() == 0 ? 0 : font().b(t), th = t.length() == 0 ? 0 : font().height();
        int iw = img == null ? 0 : img.d(), ih = img == null ? 0 : img.e();
        int g = img != null && th > 0 ? gap : 0;
        return stacked() ? new com.sun.lwuit.geom.b(Math.max(tw, iw) + 4, ih + g + th + 4)
                : new com.sun.lwuit.geom.b(iw + g + tw + 4, Math.max(ih, th) + 4);
    }

    public void b(a g) {
        y img = shownIcon();
        String t = mark() + text;
        com.sun.lwuit.geom.b size = ai();
        int cw = size.width - 4, ch = size.height - 4;
        int px = align == 3 ? x + w - cw - 2 : align == 4 ? x + (w - cw) / 2 : x + 2;
        int py = valign == 0 ? y + 2 : valign == 2 ? y + h - ch - 2 : y + (h - ch) / 2;
        int iw = img == null ? 0 : img.d(), ih = img == null ? 0 : img.e();
        int th = font().height(), gp = img != null && t.length() > 0 ? gap : 0;
        int tx = px, ty = py + (ch - th) / 2, ix = px, iy = py + (ch - ih) / 2;
        if (stacked()) {
            tx = px + (cw - font().b(t)) / 2;
            ix = px + (cw - iw) / 2;
            iy = textPosition == 2 ? py : py + th + gp;
            ty = textPosition == 2 ? py + ih + gp : py;
        } else if (textPosition == 1) {
            ix = px + font().b(t) + gp;
        } else {
            tx = px + iw + gp;
        }
        g.a(img, ix, iy);
        g.g.setFont(font().font);
        g.a(fg());
        g.text(t, tx - tickerOffset, ty);
    }
}
