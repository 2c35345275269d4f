package com.galririo.vm.lwuiview;

import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;
import com.sun.lwuit.y;

/**
 * Shows a message label and, when scrollable, a list. Up and down key actions scroll contentPanel
 * by a fixed step.
 */
public class ListScreen extends BaseScreen {
    
    protected ae contentList;
    com.sun.lwuit.r headerLabel2 = null;
    protected boolean contentScrollable;
    private int scrollStep;
    
    
    public ListScreen(ScriptRunner context, y model) {
        super(context);
        contentList = new ae(model);
        contentList.aS().a((com.sun.lwuit.plaf.c) null);
        contentList.aS().e(0);
        contentList.j(false);
        contentList.f(4);
        contentList.o(4);
        headerLabel2 = new com.sun.lwuit.r();
        headerLabel2.a(false);
        headerLabel2.e(4096);
        headerLabel2.k(ap());
        headerLabel2.aS().a((com.sun.lwuit.plaf.c) null);
        headerLabel2.j(false);
        headerLabel2.k(false);
        headerLabel2.aS().e(0);
        headerLabel2.o(2);
        contentPanel.d(true);
        // The step is worked out once, at construction. For example, aq() = 300 gives a step of
        // 100, and the step does not follow later size changes.
        scrollStep = contentPanel.aq() / 3;
    }
 
    public final void showText(final String title, final String message) {
        showTextLine(title, message, false);
    }
    private void applyTitleLogo() {
        contentPanel.g(false);
        c(headerLabel);
        contentPanel.z();
    }

    public void showTextLine(final String title, final String message, final boolean scrollable) {
        updateMenuCommand();
        applyTitleLogo();
        reloadTempCommands();
        contentScrollable = scrollable;
        setHeaderText(title);
        headerLabel2.b(message);
        // The value passed to o() is never less than 2.
        headerLabel2.o(headerLabel2.m() > 1 ? headerLabel2.m() : 2);
        if (!l(headerLabel2)) {
            contentPanel.a("North", headerLabel2);
        }
        // The scrollable path returns before refreshFooter() runs.
        if (contentScrollable) {
            contentPanel.a("Center", contentList);
            return;
        }
        refreshFooter();
    }

    public boolean handleCommand(al command) {
        return true;
    }
    
    public final void a(int keyCode) {
        int action = com.sun.lwuit.i.a().e(keyCode);
        // Scrolling up is clamped at 0. With a step of 100, position 250 goes to 150 and position
        // 40 goes to 0.
        if (action == 1) {
            final int listY = contentPanel.aJ();
            if (Math.abs(listY) > 0) {
                int dest = Math.max(listY - scrollStep, 0);
                contentPanel.b(dest);
            }
            return;
        }
        if (action == 6) {
            final int listY = contentPanel.aJ();
            final int yMax = getScrollMax() - listY - getViewportHeight();
            if (yMax > 0) {
                // Scrolling down is clamped at max minus viewport. With max 1000, viewport 300 and
                // position 650 the result is min(750, 700) = 700.
                int dest = Math.min(listY + scrollStep, getScrollMax() - getViewportHeight());
                contentPanel.b(dest);
            }
            return;
        }
        if (action == 8) {
            animateOut();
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
        // The scroll position is reset so the next showing starts at the top.
        contentPanel.b(0);
        super.onHide();
    }
}
