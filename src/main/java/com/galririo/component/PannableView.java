package com.galririo.component;

import com.sun.lwuit.a;
import com.sun.lwuit.animations.b;
import com.sun.lwuit.i;
import com.sun.lwuit.n;
import com.sun.lwuit.y;

import javax.microedition.lcdui.Canvas;

/**
 * Pans content inside a fixed viewWidth x viewHeight view, either in animated steps from key
 * presses or by dragging. offsetX/offsetY hold the current pan position.
 */
public final class PannableView extends n {
    private y content;
    private int viewWidth;
    private int viewHeight;

    private int offsetX;
    private int offsetY;
    private b animationX;
    private b animationY;

    public PannableView(y content, int width, int height) {
        this.content = content;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    protected final com.sun.lwuit.geom.b ai() {
        return new com.sun.lwuit.geom.b(content.d(), content.e());
    }

    public final void bc() {
        L().a(this);
    }

    public final void b(a g) {
        if (content == null) return;

        // Subtracting the offsets shifts the content up and left, so the part at the offset is
        // drawn at the base position given by al()/am().
        int x = al() - offsetX;
        int y = am() - offsetY;

        // Center the content when it is smaller than the view
        if (content.d() <= viewWidth) {
            // For example, viewWidth 240 and content.d() 200 give x = al() + 20, and offsetX is
            // not used on this axis.
            x = al() + (viewWidth - content.d()) / 2;
        }
        if (content.e() <= viewHeight) {
            y = am() + (viewHeight - content.e()) / 2;
        }
        g.a(content, x, y);
    }

    /**
     * Key scrolling aims at these targets instead of at the offsets, so repeated presses during an
     * animation each add another third of the view. With no key step running on an axis, its
     * target starts from the offset, where a drag may have left it; d() marks a drag's slow-down
     * with a target of -1.
     */
    private int targetX;
    private int targetY;

    public final void a(int keyCode) {
        if (content == null) return;
        super.a(keyCode);

        int gameAction = i.a().e(keyCode);
        if (animationX == null || targetX < 0) targetX = offsetX;
        if (animationY == null || targetY < 0) targetY = offsetY;

        switch (gameAction) {
            case Canvas.UP:
                // up - scroll viewport up
                targetY = Math.max(targetY - viewHeight / 3, 0);
                // The animation starts from the current offset, so a step that is still running
                // continues from where it is.
                animationY = b.b(offsetY, targetY, 800);
                animationY.a();
                break;
            case Canvas.LEFT:
                // left - scroll viewport left
                targetX = Math.max(targetX - viewWidth / 3, 0);
                animationX = b.b(offsetX, targetX, 800);
                animationX.a();
                break;
            case Canvas.RIGHT:
                // right - scroll viewport right
                targetX = Math.min(targetX + viewWidth / 3, content.d() - viewWidth);
                animationX = b.b(offsetX, targetX, 800);
                animationX.a();
                break;
            case Canvas.DOWN:
                // down - scroll viewport down
                targetY = Math.min(targetY + viewHeight / 3, content.e() - viewHeight);
                animationY = b.b(offsetY, targetY, 800);
                animationY.a();
                break;
        }
    }

    private int dragStartX = -1;
    private int dragStartY = -1;
    private int dragStartOffsetX;
    private int dragStartOffsetY;
    private int dragCount = 0;

    public final void c(int x, int y) {
        if(content == null) return;

        // A value of -1 means no drag is in progress, so the first c() call of a drag records its
        // start point.
        if (dragStartX == -1) {
            dragStartX = x;
            dragStartY = y;
            dragStartOffsetX = offsetX;
            dragStartOffsetY = offsetY;
        }

        // The offset is the one at the drag start moved by the distance from the drag start, not
        // from the previous point, and is clamped to the range 0 to content.d() - viewWidth.
        offsetX = Math.max(0, Math.min(dragStartOffsetX + x - dragStartX, content.d() - viewWidth));
        offsetY = Math.max(0, Math.min(dragStartOffsetY + y - dragStartY, content.e() - viewHeight));
        // d() reads this count to tell a longer drag from a short one.
        dragCount++;
    }

    public final void d(int x, int y) {
        // Continue scrolling with a decelerating motion after a longer drag
        if (dragCount > 4) {
            // Only the direction comes from the drag. The speed is 0.2 either way, and an unmoved
            // axis gets -0.2.
            float xSpeed = dragStartX < x ? 0.2f : -0.2f;
            animationX = b.a(offsetX, xSpeed, 0.0004f);
            animationX.a();
            float ySpeed = dragStartY < y ? 0.2f : -0.2f;
            animationY = b.a(offsetY, ySpeed, 0.0004f);
            animationY.a();
            targetX = -1;
            targetY = -1;
        }
        // Reset so that the next c() call starts a new drag.
        dragCount = 0;
        dragStartX = -1;
        dragStartY = -1;
    }

    /**
     * Applies the current animation values and returns true if either offset changed. A finished
     * animation is dropped after its last value has been applied.
     */
    public final boolean aW() {
        if(content == null) return false;

        boolean redrawNeeded = false;
        if (animationX != null) {
            offsetX = animationX.c();
            if (animationX.b()) {
                animationX = null;
            }
            offsetX = Math.max(0, Math.min(offsetX, content.d() - viewWidth));
            redrawNeeded = true;
        }
        if (animationY != null) {
            offsetY = animationY.c();
            if (animationY.b()) {
                animationY = null;
            }
            offsetY = Math.max(0, Math.min(offsetY, content.e() - viewHeight));
            redrawNeeded = true;
        }
        return redrawNeeded;
    }

    /**
     * Passes this to L().b before the superclass runs its own bb(). L() is checked for null first.
     */
    protected final void bb() {
        if (L() != null) {
            L().b((com.sun.lwuit.animations.d) this);
        }
        super.bb();
    }
}
