package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.common.MessageBundle;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;

/**
 * Presents text screens, data grids and custom forms.
 */
public final class MessageScreen extends BaseActivationForm {

	com.sun.lwuit.r contentPanel2 = null;
	private int pageStep;
	protected boolean showActions;
	protected ae actionLabel;

	public MessageScreen(MobileApplication app, String userName,
			String email) {
		super(app, userName, email);

		// set up the text area inside which the page is displayed
		contentPanel2 = new com.sun.lwuit.r();
		contentPanel2.a(false);
		contentPanel2.e(4096);
		contentPanel2.k(ap());
		contentPanel2.aS().a((com.sun.lwuit.plaf.c) null);
		contentPanel2.j(false);
		contentPanel2.k(false);
		contentPanel2.aS().e(0);
		contentPanel2.o(2);
		menuPanel.d(true);
		// One third of menuPanel.aq(): 240 gives a step of 80.
		pageStep = menuPanel.aq() / 3;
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

	private void refreshFooter() {
		menuPanel.g(false);
		c(messageLabel);

		menuPanel.z();
	}

	private void showPageWithActions(String caption, String wikiCode,
			boolean showCommands) {
		// Clean the screen
		refreshFooter();

		showActions = showCommands;

		setHeaderText(caption);
		contentPanel2.b(wikiCode);
		int lines = contentPanel2.m();
		// At least 2 is passed, even for single-line text.
		contentPanel2.o(lines > 1 ? lines : 2);

		if (!l(contentPanel2)) {
			menuPanel.a("Center", contentPanel2);
		}

		if (showActions) {
			menuPanel.a("Center", actionLabel);
		} else {
			getFooterBar();
		}
	}

	/**
	 * Handles the various commands
	 */
	public final boolean handleCommand(al cmd) {
		try {
			String regLabel = MessageBundle.getMessage(10002);
			String exitLabel = MessageBundle.getMessage(10003);

			// Commands are matched by label text against messages 10002 and 10003. Any exception
			// is swallowed, and true is still returned.
			if (cmd.b().equals(regLabel)) {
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

		// Action 1 moves the offset back by pageStep but not below 0: offset 50 with step 80
		// becomes 0.
		if (action == 1) {
			int offx = menuPanel.aJ();
			int moveby = Math.abs(offx);
			if (moveby > 0) {
				moveby = Math.max(offx - pageStep, 0);
				menuPanel.b(moveby);
			}
		} else if (action == 6) {
			int offx = menuPanel.aJ();
			// Action 6 moves forward, capped at getContentHeight() minus getContentWidth(). Height
			// 1000, width 240, offset 700 and step 80 give min(780, 760) = 760.
			int moveby = getContentHeight() - offx - getContentWidth();
			if (moveby > 0) {
				moveby = Math.min(offx + pageStep, getContentHeight()
						- getContentWidth());
				menuPanel.b(moveby);
			}
		} else if (action == 8) {
			// Action 8 clears the content, then runs secondaryCommand.
			resetContentPanel();
			handleCommand(secondaryCommand);
		} else {
			super.a(keycode);
		}
	}

	/**
	 * @return the contentHeight
	 */
	private int getContentHeight() {
		return menuPanel.av();
	}

	/**
	 * @return the contentWidth
	 */
	private int getContentWidth() {
		return menuPanel.aq();
	}

	/**
	 * Resets the scroll position
	 */
	public final void l() {
		// The scroll position returns to 0 each time, before the superclass runs.
		menuPanel.b(0);
		super.l();
	}
}
