// Stand-in for LWUIT's media component (obfuscated name af): shows a realized MMAPI Player
package com.sun.lwuit;

import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Wraps a Player whose start and stop errors are swallowed; it paints a '[video]' placeholder box,
 * not video frames.
 */
public class af extends n {
    final Player player;
    boolean opt = true;

    public af(Player player) {
        this.player = player;
    }

    /** getSnapshot(encoding) of the player's VideoControl, or null on failure. */
    public byte[] a(String encoding) {
        try {
            return ((VideoControl) player.getControl("VideoControl")).getSnapshot(encoding);
        } catch (Exception e) {
            return null;
        }
    }

    public void a() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public void a(boolean opt) {
        this.opt = opt;
    }

    public void b() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    protected com.sun.lwuit.geom.b ai() {
        return new com.sun.lwuit.geom.b(i.a().width(), i.a().width() * 3 / 4);
    }

    public void b(a g) {
        g.a(0x202020);
        g.d(x + 2, y + 2, w - 4, h - 4);
        g.a(0xffffff);
        g.text("[video]", x + 6, y + 6);
    }
}
