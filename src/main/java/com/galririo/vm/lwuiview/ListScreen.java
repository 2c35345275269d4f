/*
 * Shows a title and message in contentPanel, optionally with waitingIcon, and scrolls with the
 * keys. showTextLine resets content and commands, sets the header, and adds messageArea only if
 * l() reports it missing. It then either adds waitingIcon and returns, or refreshes the footer.
 * a(int) turns key codes into game actions, keeps scrolling between 0 and av() minus aq(), and
 * hands unhandled keys to the superclass.
 */
package com.galririo.vm.lwuiview;

import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;
import com.sun.lwuit.y;

import javax.microedition.lcdui.Canvas;

/**
 * Shows a message area and, when asked, the waiting image. Up and down key actions scroll
 * contentPanel by a fixed step.
 */
public class ListScreen extends BaseScreen {
    
    protected ae waitingIcon;
    com.sun.lwuit.r messageArea = null;
    protected boolean showWaitingImage;
    /**
     * A third of contentPanel.aq() as measured in the constructor and never recomputed, e.g. 240
     * gives 80.
     */
    private int scrollStep;
    
    
    public ListScreen(ScriptRunner context, y waitingImage) {
        super(context);
        waitingIcon = new ae(waitingImage);
        waitingIcon.aS().a((com.sun.lwuit.plaf.c) null);
        waitingIcon.aS().e(0);
        waitingIcon.j(false);
        waitingIcon.f(4);
        waitingIcon.o(4);
        messageArea = new com.sun.lwuit.r();
        messageArea.a(false);
        messageArea.e(4096);
        messageArea.k(ap());
        messageArea.aS().a((com.sun.lwuit.plaf.c) null);
        messageArea.j(false);
        messageArea.k(false);
        messageArea.aS().e(0);
        messageArea.o(2);
        contentPanel.d(true);
        scrollStep = contentPanel.aq() / 3;
    }
 
    public final void showText(final String title, final String message) {
        showTextLine(title, message, false);
    }
    private void clearContent() {
        contentPanel.g(false);
        c(headerLabel);
        contentPanel.z();
    }

    public void showTextLine(final String title, final String message, final boolean withWaitingImage) {
        updateMenuCommand();
        clearContent();
        reloadTempCommands();
        showWaitingImage = withWaitingImage;
        setHeaderText(title);
        messageArea.b(message);
        // o() gets m() when it exceeds 1 and 2 otherwise, so it never gets less than 2.
        messageArea.o(messageArea.m() > 1 ? messageArea.m() : 2);
        if (!l(messageArea)) {
            contentPanel.a("North", messageArea);
        }
        // The waiting-image path returns before refreshFooter() runs.
        if (showWaitingImage) {
            contentPanel.a("Center", waitingIcon);
            return;
        }
        refreshFooter();
    }

    public boolean handleCommand(al command) {
        return true;
    }
    
    public final void a(int keyCode) {
        int action = com.sun.lwuit.i.a().e(keyCode);
        if (action == Canvas.UP) {
            final int scrollY = contentPanel.aJ();
            // Only a nonzero offset scrolls, and the result is clamped at 0, e.g. offset 50 with
            // step 80 goes to 0.
            if (Math.abs(scrollY) > 0) {
                int dest = Math.max(scrollY - scrollStep, 0);
                contentPanel.b(dest);
            }
            return;
        }
        if (action == Canvas.DOWN) {
            final int scrollY = contentPanel.aJ();
            // Space left below the view; e.g. av() 1000, aq() 240 and offset 700 leave 60, so the
            // next line moves to min(780, 760) = 760.
            final int remaining = getScrollMax() - scrollY - getViewportHeight();
            if (remaining > 0) {
                int dest = Math.min(scrollY + scrollStep, getScrollMax() - getViewportHeight());
                contentPanel.b(dest);
            }
            return;
        }
        if (action == Canvas.FIRE) {
            animateOut();
            // FIRE ends the screen: animateOut first, then setPrefixedValue with all three
            // arguments null.
            appContext.setPrefixedValue(null, null, null);
            return;
        }
        super.a(keyCode);
    }

    private int getScrollMax() {
        return contentPanel.av();
    }

    private int getViewportHeight() {
        return contentPanel.aq();
    }
    public final void onHide() {
        // Scroll returns to the top so the next showing starts at offset 0.
        contentPanel.b(0);
        super.onHide();
    }
}
