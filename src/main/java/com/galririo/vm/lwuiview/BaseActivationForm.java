package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.component.NoPaddingContainer;
import com.sun.lwuit.al;
import com.sun.lwuit.an;
import com.sun.lwuit.layouts.a;
import com.sun.lwuit.y;

/**
 * Base form holding two commands, labelled by the constructor arguments, with the command handling
 * left to subclasses.
 */
public abstract class BaseActivationForm extends com.sun.lwuit.w {

    protected al secondaryCommand;
    protected al primaryCommand;
    protected NoPaddingContainer menuPanel;
    protected com.sun.lwuit.v bottomBar;
    protected MobileApplication app;
    protected com.sun.lwuit.r messageLabel;
    Boolean busyFlag = new Boolean(false);

    public BaseActivationForm(
            MobileApplication moApp,
            String codeMessage,
            String telephoneNumber) {
        super("Activate Application");
        this.a(new a());
        this.d(false);
        this.app = moApp;

        this.primaryCommand = new al(codeMessage, 13);
        this.f(this.primaryCommand);
        this.secondaryCommand = new al(telephoneNumber, 12);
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
        this.refreshFooter();
        this.applyTitleLogo();
        this.ae();
    }

    public abstract boolean handleCommand(al command);

    protected final void b(al command) {
        this.dispatchCommand(command);
    }

    public final void dispatchCommand(al command) {
        // A command that arrives while another is still being handled is dropped, not queued.
        if (busyFlag == true) {
            return;
        }

        synchronized (busyFlag) {
            busyFlag = true;
            // Commands are matched by identity against the two built in the constructor. Any other
            // command goes straight to handleCommand.
            if (command == this.secondaryCommand) {
                this.resetContentPanel();
            } else if (command == this.primaryCommand) {
                this.updateMenuCommand();
            }
            this.handleCommand(command);
            busyFlag = false;
        }
    }

    /**
     * Replaces menuPanel with a new empty panel. When an attached panel was removed first, ae() is
     * also called on the new one.
     */
    protected final void applyTitleLogo() {

        boolean exist = false;

        if ((this.menuPanel != null) && this.l(this.menuPanel)) {
            this.c(this.menuPanel);
            this.menuPanel.z();
            this.menuPanel = null;
            exist = true;
        }

        this.menuPanel = new NoPaddingContainer();
        this.menuPanel.a(new a());
        this.menuPanel.aS().a((com.sun.lwuit.plaf.c) null);
        this.menuPanel.d(false);
        this.menuPanel.g(false);
        this.a("Center", this.menuPanel);
        if (exist == true) {
            this.menuPanel.ae();
        }
    }

    /**
     * If the theme or its logo cannot be loaded, the failure is ignored and the title keeps its
     * text only.
     */
    private void refreshFooter() {
        com.sun.lwuit.v titleLabel = o();
        titleLabel.f(1);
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
        if (this.menuPanel.an() == false) {
            this.menuPanel.g(true);
        }

        super.e();
    }

    protected final void getFooterBar() {
        // A bar attached to another form is detached before it is added here. It is added to South
        // only once.
        if (this.bottomBar != null) {
            this.bottomBar.m();
            com.sun.lwuit.w owner = this.bottomBar.L();
            if (owner != null && owner != this) {
                owner.c(bottomBar);
            }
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

        // Only the first "\n" splits. A newline as the last character does not, and the whole text
        // is measured as one line.
        endIndex = headerText.indexOf(newLine, startIndex);
        startIndex = endIndex + newLine.length();

        String line1 = "";
        String line2 = "";

        boolean multiLine = false;
        an fnt = this.aS().d();
        if (startIndex < headerText.length() && endIndex != -1) {
            line1 = headerText.substring(0, endIndex);
            line2 = headerText.substring(endIndex + newLine.length());
            // The first line is too wide when fnt.b(line1) is at least ap() - 10, e.g. 230 when
            // ap() is 240.
            if (fnt.b(line1) >= this.ap() - 10) {
                multiLine = true;
            }
            if (multiLine == false) {
                this.b(line1);
                // When the first line fits, it goes to the title and the rest goes to the message
                // label.
                this.messageLabel.b(line2);
            } else {
                this.b("");
                this.messageLabel.b(headerText);
            }
        } else {
            if (fnt.b(headerText) >= this.ap() - 10) {
                multiLine = true;
            }

            if (multiLine == false) {
                this.b(headerText);
                // A single fitting line returns early, so messageLabel is not added to North.
                return;
            } else {
                this.b("");
                this.messageLabel.b(headerText);
            }
        }

        this.messageLabel.o(this.messageLabel.m());
        this.a("North", this.messageLabel);
        return;
    }

    public final void resetContentPanel() {
        // Differs from updateMenuCommand only in the boolean passed, false here.
        b(com.sun.lwuit.animations.a.a(0, false, 1000));
    }

    public final void updateMenuCommand() {
        b(com.sun.lwuit.animations.a.a(0, true, 1000));
    }

    public void l() {
        this.refreshSelection();
    }

    public void refreshSelection() {
        if (this.N() != null) {
            this.i(this.N());
        }
    }
}
