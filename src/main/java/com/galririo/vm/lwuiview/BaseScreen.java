/*
 * Base for the screens in this package. The constructor creates the menu and exit commands, the
 * header label and a content panel at Center, and applyTitleLogo puts the theme's logo on the
 * title. Commands passed to b or dispatchCommand go first to the subclass's handleCommand, which
 * can stop them. The exit command, the current menu command and the temp commands then each get
 * their own closing or returning steps. Temp commands are rebuilt by reloadTempCommands from the
 * keys of the script runner's temp cache, and dispatchCommand reads their results back from that
 * cache. The subclasses in this package call setHeaderText, updateMenuCommand and
 * reloadTempCommands when they show new content, and size that content with getContentWidth and
 * getContentHeight.
 */
package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.common.MessageBundle;
import com.galririo.component.NoPaddingContainer;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.al;
import com.sun.lwuit.y;

import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseScreen extends com.sun.lwuit.w {
   /**
    * dispatchCommand compares against this field by identity, and updateMenuCommand can replace
    * it, so a copy saved earlier may no longer match.
    */
   protected al menuCommand;
   /**
    * When dispatched, this leads to animateOut and then setPrefixedValue with three nulls.
    */
   protected al exitCommand;
   protected NoPaddingContainer contentPanel;
   /**
    * Filled by reloadTempCommands with one command per temp-cache key, the jm_tmp_ prefix cut off;
    * dispatchCommand puts the prefix back to find the stored Integer.
    */
   protected Vector tempCommands;
   /**
    * Stored by setFooterBar but only placed on the form, at South, by refreshFooter.
    */
   protected com.sun.lwuit.v footerBar;
   protected ScriptRunner appContext;
   /**
    * Receives the header text that setHeaderText does not put in the title, and is then added at
    * North.
    */
   protected com.sun.lwuit.r headerLabel;
   /**
    * True only while dispatchCommand runs handleCommand and the steps after it; a command
    * dispatched meanwhile is dropped, not queued.
    */
   Boolean handlingCommand = new Boolean(false);

   public final com.sun.lwuit.v getFooterBar() {
      return footerBar;
   }

   /**
    * The old footer is passed to c before the field is overwritten; the new one is not added here,
    * refreshFooter does that.
    */
   public final void setFooterBar(com.sun.lwuit.v footerBar) {
      if (this.footerBar != null) {
         this.c(this.footerBar);
      }

      this.footerBar = footerBar;
   }

   public BaseScreen(ScriptRunner appContext) {
      super("Form");
      this.a(new com.sun.lwuit.layouts.a());
      this.d(false);
      this.appContext = appContext;
      // Starts with message 10001 and 2, the same pair updateMenuCommand builds when the call
      // stack is not empty and back is enabled.
      this.menuCommand = new al(MessageBundle.getMessage(10001), 2);
      this.f(this.menuCommand);
      this.exitCommand = new al(MessageBundle.getMessage(10002), 1);
      this.f(this.exitCommand);
      this.tempCommands = new Vector();
      this.e(this.menuCommand);
      this.headerLabel = new com.sun.lwuit.r();
      this.headerLabel.a(false);
      this.headerLabel.e(4096);
      this.headerLabel.j(false);
      this.headerLabel.k(false);
      this.headerLabel.aS().e(0);
      this.headerLabel.aS().a((com.sun.lwuit.plaf.c)null);
      this.headerLabel.k(this.ap());
      this.headerLabel.o(2);
      this.applyTitleLogo();
      this.resetContentPanel();
      this.ae();
   }

   /**
    * The old panel is passed to c and emptied with z only when l reports it on this form, and only
    * in that case is ae called on the new panel, which always goes in at Center.
    */
   protected final void resetContentPanel() {
      boolean wasAttached = false;
      if (this.contentPanel != null && this.l(this.contentPanel)) {
         this.c(this.contentPanel);
         this.contentPanel.z();
         this.contentPanel = null;
         wasAttached = true;
      }

      this.contentPanel = new NoPaddingContainer();
      this.contentPanel.a(new com.sun.lwuit.layouts.a());
      this.contentPanel.aS().a((com.sun.lwuit.plaf.c)null);
      this.contentPanel.d(false);
      this.contentPanel.g(false);
      this.a("Center", this.contentPanel);
      if (wasAttached) {
         this.contentPanel.ae();
      }

   }

   /**
    * A null titlelogo leaves the title without a logo, and any exception from loading the theme is
    * swallowed so the constructor still finishes.
    */
   private void applyTitleLogo() {
      com.sun.lwuit.v titleLabel = this.o();
      titleLabel.f(1);

      try {
         y logo = MobileApplication.loadTheme("theme").c("titlelogo");
         if (logo != null) {
            titleLabel.a(logo);
            titleLabel.p(1);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Run first by dispatchCommand; returning false ends dispatch before any exit, menu or
    * temp-command steps.
    */
   public abstract boolean handleCommand(al command);

   /**
    * Routes into dispatchCommand so these commands get the same handlingCommand check.
    */
   protected final void b(al command) {
      this.dispatchCommand(command);
   }

   public final void dispatchCommand(al command) {
      if (!this.handlingCommand) {
         synchronized(this.handlingCommand) {
            this.handlingCommand = Boolean.TRUE;

            try {
               if (!this.handleCommand(command)) {
                  return;
               }

               // Matching is by identity, so only the current exitCommand and menuCommand objects
               // take these branches.
               if (command == this.exitCommand) {
                  this.animateOut();
                  this.appContext.setPrefixedValue(null, null, null);
               } else if (command == this.menuCommand) {
                  this.animateIn();
                  // A menu command whose a() is 2 returns from the call; any other value exits.
                  if (command.a() == 2) {
                     this.appContext.returnFromCall();
                  } else {
                     this.appContext.exit();
                  }
               } else if (this.tempCommands.contains(command)) {
                  // The cache key is jm_tmp_ followed by command.b(); for a temp command built
                  // from key jm_tmp_ok, b() is given ok.
                  String commandName = command.b();
                  int result = (Integer)this.appContext.getTempCache().get("jm_tmp_" + commandName);
                  this.appContext.signalResult(result);
                  this.animateOut();
                  this.appContext.setPrefixedValue(null, null, null);
               }
            } finally {
               // Reset in finally, so a false return or an exception from the handlers does not
               // leave every later command ignored.
               this.handlingCommand = Boolean.FALSE;
            }

         }
      }
   }

   /**
    * An empty call stack gives message 10003 with 0; otherwise, only when back is enabled, message
    * 10001 with 2, and with back disabled the command stays. A swap happens only when the new
    * command is not equal to the old: a then gets both, e the new one.
    */
   protected final void updateMenuCommand() {
      al previousCommand = this.menuCommand;
      al newCommand;
      if (this.appContext.isCallStackEmpty()) {
         if (!(newCommand = new al(MessageBundle.getMessage(10003), 0)).equals(previousCommand)) {
            this.menuCommand = newCommand;
            this.a(previousCommand, this.menuCommand);
            this.e(this.menuCommand);
         }
      } else if (this.appContext.isBackEnabled() && !(newCommand = new al(MessageBundle.getMessage(10001), 2)).equals(previousCommand)) {
         this.menuCommand = newCommand;
         this.a(previousCommand, this.menuCommand);
         this.e(this.menuCommand);
      }
   }

   public final void e() {
      if (!this.contentPanel.an()) {
         this.contentPanel.g(true);
      }

      super.e();
   }

   /**
    * Does nothing while footerBar is null; a footer held by another form, as L reports, is first
    * passed to that form's c.
    */
   protected final void refreshFooter() {
      if (this.footerBar != null) {
         this.footerBar.m();
         com.sun.lwuit.w parentForm;
         if ((parentForm = this.footerBar.L()) != null && parentForm != this) {
            parentForm.c(this.footerBar);
         }

         // Added at South with a(500L, true) only when l reports it not yet on this form.
         if (!this.l(this.footerBar)) {
            this.a("South", this.footerBar);
            this.footerBar.a(500L, true);
         }
      }
   }

   // The first line becomes the form title if it fits; the rest (or everything) goes into the header label.
   protected final void setHeaderText(String text) {
      String separator = new String("\n");
      int afterSeparator = text.indexOf(separator, 0) + separator.length();
      com.sun.lwuit.plaf.d style = this.aS();
      // Split only when a newline exists and is not the last character; "Title\n" gives
      // afterSeparator 6, equal to its length, and goes to the single-line branch.
      if (afterSeparator < text.length() && text.indexOf(separator) != -1) {
         String firstLine = text.substring(0, text.indexOf(separator));
         String remainder = text.substring(text.indexOf(separator) + separator.length());
         // Too wide means style.d().b(...) reaches ap() minus 10; with ap() at 240, a measure of
         // 230 is too wide and 229 fits.
         boolean tooWide = style.d().b(firstLine) >= this.ap() - 10;
         if (!tooWide) {
            this.b(firstLine);
            this.headerLabel.b(remainder);
         } else {
            this.b("");
            this.headerLabel.b(text);
         }
      } else {
         boolean tooWide = style.d().b(text) >= this.ap() - 10;
         if (!tooWide) {
            this.b(text);
            // A fitting single line returns here, so the header label is not added.
            return;
         }

         this.b("");
         this.headerLabel.b(text);
      }

      this.headerLabel.o(this.headerLabel.m());
      // Reached whenever the header label got text.
      this.a("North", this.headerLabel);
   }

   public final int getContentHeight() {
      return this.contentPanel.aq();
   }

   public final int getContentWidth() {
      return this.contentPanel.ap();
   }

   public final void animateOut() {
      this.b(com.sun.lwuit.animations.a.a(0, false, 1000));
   }

   public final void animateIn() {
      this.b(com.sun.lwuit.animations.a.a(0, true, 1000));
   }

   /**
    * Each old temp command is passed to g and each new one to f, so temp commands from an earlier
    * cache do not stay. A key shorter than jm_tmp_ makes substring throw; key jm_tmp_yes becomes a
    * command named yes, built with 99.
    */
   public final void reloadTempCommands() {
      int index;
      for(index = 0; index < this.tempCommands.size(); ++index) {
         this.g((al)this.tempCommands.elementAt(index));
      }

      this.tempCommands.removeAllElements();
      Enumeration keys = this.appContext.getTempCache().keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         this.tempCommands.addElement(new al(key.substring("jm_tmp_".length()), 99));
      }

      for(index = 0; index < this.tempCommands.size(); ++index) {
         this.f((al)this.tempCommands.elementAt(index));
      }

   }

   /**
    * Delegates to onHide, which ImageGridScreen overrides to reset scrolling first.
    */
   protected void l() {
      this.onHide();
   }

   public void onHide() {
      if (this.N() != null) {
         this.i(this.N());
      }

   }

   /**
    * Writes the inherited field o.
    */
   protected final void setCancellable(boolean cancellable) {
      this.o = cancellable;
   }
}
