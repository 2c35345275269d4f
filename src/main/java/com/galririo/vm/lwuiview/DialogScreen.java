package com.galririo.vm.lwuiview;

import com.galririo.common.MessageBundle;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.al;
import com.sun.lwuit.y;

public final class DialogScreen extends ListScreen {
	private al closeCommand;

	public DialogScreen(ScriptRunner host, y waitingImage,
			boolean allowClose) {
		super(host, waitingImage);
		g(exitCommand);
		g(menuCommand);
		if (allowClose) {
			// The close command, id 1, exists only when allowClose is set; handleCommand maps it
			// to result -5.
			closeCommand = new al(MessageBundle.getMessage(10009),
					1);
			f(closeCommand);
		}
	}

	/**
	 * Shows the given alertTitle and caption in this form.
	 * 
	 * @param alertTitle
	 * @param caption
	 */
	public final void showTextLine(String alertTitle,
			String caption, boolean withWaitingImage) {
		showWaitingImage = withWaitingImage;
		setHeaderText(alertTitle);
		// Adds or removes waitingIcon so that its presence matches withWaitingImage.
		if (showWaitingImage && !l(waitingIcon)) {
			contentPanel.a("Center", waitingIcon);
		} else if (!showWaitingImage && l(waitingIcon)) {
			contentPanel.c(waitingIcon);
		}

		messageArea.b(caption);
		int lines = messageArea.m();
		// At least 2 is passed, even for a one-line caption.
		messageArea.o(lines > 1 ? lines : 2);

		if (!l(messageArea)) {
			contentPanel.a("North", messageArea);
		}
	}

	/**
	 * Handles the various commands
	 * 
	 * @param cmd
	 */
	public final boolean handleCommand(al cmd) {
		// Returns true whatever the command.
		if (cmd == closeCommand) {
			appContext.signalResult(-5);
		}
		return true;
	}
}
