/*
 * Sets up the shared frame of the activation screens. The constructor adds a primary and a
 * secondary command, configures messageLabel and installs an empty content panel. Commands
 * entering through b or dispatchCommand pass a busyFlag guard and an animation step before they
 * reach the subclass's handleCommand. Subclasses rebuild the body with resetContentPanel, set the
 * title through setHeaderText, which moves wide text to messageLabel, and attach an optional
 * bottomBar with refreshFooter.
 */
package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.component.NoPaddingContainer;
import com.sun.lwuit.al;
import com.sun.lwuit.an;
import com.sun.lwuit.layouts.a;
import com.sun.lwuit.y;

public abstract class BaseActivationForm extends com.sun.lwuit.w {

    protected al secondaryCommand;
    protected al primaryCommand;
    protected NoPaddingContainer contentPanel;
    protected com.sun.lwuit.v bottomBar;
    protected MobileApplication app;
    protected com.sun.lwuit.r messageLabel;
    /**
     * Set to true while dispatchCommand runs a command and back to false afterwards; it is the
     * only guard against overlapping commands.
     */
    Boolean busyFlag = new Boolean(false);

    public BaseActivationForm(
            MobileApplication moApp,
            String primaryLabel,
            String secondaryLabel) {
        super("Activate Application");
        this.a(new a());
        this.d(false);
        this.app = moApp;

        // Both commands are kept in fields because dispatchCommand compares each incoming command
        // to them by identity to pick an animation.
        this.primaryCommand = new al(primaryLabel, 13);
        this.f(this.primaryCommand);
        this.secondaryCommand = new al(secondaryLabel, 12);
        this.f(this.secondaryCommand);

        this.messageLabel = new com.sun.lwuit.r();
        messageLabel.a(false);
        messageLabel.e(4096);
        messageLabel.j(false);
        messageLabel.k(false);
        messageLabel.aS().e(0);
        messageLabel.aS().a((com.sun.lwuit.plaf.c) null);
        messageLabel.k(this.ap());
        messageLabel.o(2);
        this.applyTitleLogo();
        this.resetContentPanel();
        this.ae();
    }

    public abstract boolean handleCommand(al command);

    protected final void b(al command) {
        this.dispatchCommand(command);
    }

    public final void dispatchCommand(al command) {
        // Returns at once while another command is running. The flag is cleared only after
        // handleCommand returns, so a command that arrives in the meantime is dropped, not queued.
        if (busyFlag == true) {
            return;
        }

        synchronized (busyFlag) {
            busyFlag = true;
            if (command == this.secondaryCommand) {
                this.animateOut();
            } else if (command == this.primaryCommand) {
                this.animateIn();
            }
            this.handleCommand(command);
            busyFlag = false;
        }
    }

    /**
     * Replaces contentPanel with a new empty panel. When an attached panel was removed first, ae() is
     * also called on the new one.
     */
    protected final void resetContentPanel() {

        boolean wasAttached = false;

        // The old panel is detached only when this.l(contentPanel) is true. Otherwise it is
        // replaced without c() or z() being called on it.
        if ((this.contentPanel != null) && this.l(this.contentPanel)) {
            this.c(this.contentPanel);
            this.contentPanel.z();
            this.contentPanel = null;
            wasAttached = true;
        }

        this.contentPanel = new NoPaddingContainer();
        this.contentPanel.a(new a());
        this.contentPanel.aS().a((com.sun.lwuit.plaf.c) null);
        this.contentPanel.d(false);
        this.contentPanel.g(false);
        this.a("Center", this.contentPanel);
        if (wasAttached == true) {
            this.contentPanel.ae();
        }
    }

    private void applyTitleLogo() {
        com.sun.lwuit.v titleLabel = o();
        titleLabel.f(1);
        // Any exception while loading the theme or the titlelogo image is swallowed, and the title
        // is left without a logo.
        try {
            y logoImage =
                    MobileApplication.loadTheme("theme").c("titlelogo");
            if (logoImage != null) {
                titleLabel.a(logoImage);
                titleLabel.p(1);
            }
        } catch (Exception e) {
        }
    }

    public final void e() {
        // Before the superclass e() runs, contentPanel gets g(true) unless an() already reports
        // true. resetContentPanel starts each new panel with g(false).
        if (this.contentPanel.an() == false) {
            this.contentPanel.g(true);
        }

        super.e();
    }

    protected final void refreshFooter() {
        if (this.bottomBar != null) {
            this.bottomBar.m();
            com.sun.lwuit.w owner = this.bottomBar.L();
            // When bottomBar.L() returns a form other than this one, that form gives it up through
            // c() before this form adds it.
            if (owner != null && owner != this) {
                owner.c(bottomBar);
            }
            // The bar is added to South with a(500L, true) only while l(bottomBar) is false. Later
            // calls only run m() on it.
            if (this.l(this.bottomBar) == false) {
                this.a("South", this.bottomBar);
                this.bottomBar.a(500L, true);
            }
        }
    }

    // A title too wide for the title bar is shown in the message label instead
    protected final void setHeaderText(String headerText) {
        String newLine = new String("\n");
        int startIndex = 0;
        int endIndex = 0;

        // Only the first newline splits the text: for "Pick\nA\nB", firstLine is "Pick" and
        // remainder is "A\nB".
        endIndex = headerText.indexOf(newLine, startIndex);
        startIndex = endIndex + newLine.length();

        String firstLine = "";
        String remainder = "";

        boolean tooWide = false;
        an font = this.aS().d();
        // A newline as the very last character puts startIndex at the length. So "Pick\n" takes
        // the else branch and is measured whole.
        if (startIndex < headerText.length() && endIndex != -1) {
            firstLine = headerText.substring(0, endIndex);
            remainder = headerText.substring(endIndex + newLine.length());
            // The first line is too wide when font.b(firstLine) is at least ap() - 10, e.g. 230 when
            // ap() is 240.
            if (font.b(firstLine) >= this.ap() - 10) {
                tooWide = true;
            }
            if (tooWide == false) {
                this.b(firstLine);
                this.messageLabel.b(remainder);
            } else {
                this.b("");
                this.messageLabel.b(headerText);
            }
        } else {
            if (font.b(headerText) >= this.ap() - 10) {
                tooWide = true;
            }

            if (tooWide == false) {
                this.b(headerText);
                return;
            } else {
                this.b("");
                this.messageLabel.b(headerText);
            }
        }

        // Reached only when messageLabel has been given text. It gets o(m()) and is placed in
        // North.
        this.messageLabel.o(this.messageLabel.m());
        this.a("North", this.messageLabel);
        return;
    }

    public final void animateOut() {
        // Differs from animateIn only in the boolean passed, false here.
        b(com.sun.lwuit.animations.a.a(0, false, 1000));
    }

    public final void animateIn() {
        b(com.sun.lwuit.animations.a.a(0, true, 1000));
    }

    public void l() {
        this.refreshSelection();
    }

    public void refreshSelection() {
        // When N() returns a component it is passed back to i(). A null N() leaves the form
        // unchanged.
        if (this.N() != null) {
            this.i(this.N());
        }
    }
}
