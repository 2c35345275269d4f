package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.common.MessageBundle;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;

import javax.microedition.lcdui.Canvas;

/**
 * Presents text screens, data grids and custom forms.
 */
public final class MessageScreen extends BaseActivationForm {

	com.sun.lwuit.r pageTextArea = null;
	private int pageStep;
	protected boolean showActions;
	protected ae actionLabel;

	public MessageScreen(MobileApplication app, String primaryLabel,
			String secondaryLabel) {
		super(app, primaryLabel, secondaryLabel);

		// set up the text area inside which the page is displayed
		pageTextArea = new com.sun.lwuit.r();
		pageTextArea.a(false);
		pageTextArea.e(4096);
		pageTextArea.k(ap());
		pageTextArea.aS().a((com.sun.lwuit.plaf.c) null);
		pageTextArea.j(false);
		pageTextArea.k(false);
		pageTextArea.aS().e(0);
		pageTextArea.o(2);
		contentPanel.d(true);
		// One third of contentPanel.aq(): 240 gives a step of 80.
		pageStep = contentPanel.aq() / 3;
	}

	/**
	 * Presents only the given caption and text
	 * 
	 * @param caption
	 * @param wikiCode
	 */
	public final void setContent(String caption, String wikiCode) {
		showPageWithActions(caption, wikiCode, false);
	}

	private void clearPage() {
		contentPanel.g(false);
		c(messageLabel);

		contentPanel.z();
	}

	private void showPageWithActions(String caption, String wikiCode,
			boolean showCommands) {
		// Clean the screen
		clearPage();

		showActions = showCommands;

		setHeaderText(caption);
		pageTextArea.b(wikiCode);
		int lines = pageTextArea.m();
		// At least 2 is passed, even for single-line text.
		pageTextArea.o(lines > 1 ? lines : 2);

		if (!l(pageTextArea)) {
			contentPanel.a("Center", pageTextArea);
		}

		if (showActions) {
			contentPanel.a("Center", actionLabel);
		} else {
			refreshFooter();
		}
	}

	/**
	 * Handles the various commands
	 */
	public final boolean handleCommand(al cmd) {
		try {
			String okLabel = MessageBundle.getMessage(10002);
			String exitLabel = MessageBundle.getMessage(10003);

			// Commands are matched by label text against messages 10002 and 10003. Any exception
			// is swallowed, and true is still returned.
			if (cmd.b().equals(okLabel)) {
				app.showRegisterScreen();
			} else if (cmd.b().equals(exitLabel)) {
				app.exit();
			}
		} catch (Exception ex) {
		}

		return true;
	}

	public final void a(int keycode) {
		int action = com.sun.lwuit.i.a().e(keycode);

		// Up moves the offset back by pageStep but not below 0: offset 50 with step 80
		// becomes 0.
		if (action == Canvas.UP) {
			int scrollY = contentPanel.aJ();
			int moveby = Math.abs(scrollY);
			if (moveby > 0) {
				moveby = Math.max(scrollY - pageStep, 0);
				contentPanel.b(moveby);
			}
		} else if (action == Canvas.DOWN) {
			int scrollY = contentPanel.aJ();
			// Down moves forward, capped at getScrollMax() minus getViewportHeight(). Height
			// 1000, width 240, offset 700 and step 80 give min(780, 760) = 760.
			int moveby = getScrollMax() - scrollY - getViewportHeight();
			if (moveby > 0) {
				moveby = Math.min(scrollY + pageStep, getScrollMax()
						- getViewportHeight());
				contentPanel.b(moveby);
			}
		} else if (action == Canvas.FIRE) {
			// Fire sets the exit transition, then runs secondaryCommand.
			animateOut();
			handleCommand(secondaryCommand);
		} else {
			super.a(keycode);
		}
	}

	/**
	 * @return the total scrollable height
	 */
	private int getScrollMax() {
		return contentPanel.av();
	}

	/**
	 * @return the visible height
	 */
	private int getViewportHeight() {
		return contentPanel.aq();
	}

	/**
	 * Resets the scroll position
	 */
	public final void l() {
		// The scroll position returns to 0 each time, before the superclass runs.
		contentPanel.b(0);
		super.l();
	}
}
