package com.galririo.vm.video;

import com.sun.lwuit.af;
import com.sun.lwuit.al;
import com.sun.lwuit.i;
import com.sun.lwuit.plaf.c;
import com.sun.lwuit.w;

import javax.microedition.lcdui.Canvas;

/**
 * Form that shows the live camera view and lets the user capture a frame.
 */
public final class CaptureForm extends w {
	private al captureButton;
	private al exitButton;
	private af videoView;
	private com.sun.lwuit.b centerPanel;
	private final VideoCaptureScreen owner;
	private final FrameCaptureThread captureThread;

	/**
	 * Creates a new video capture form.
	 * 
	 * @param owner
	 *            the capture controller
	 * @param isCallStackEmpty
	 *            adds an exit command when set
	 * @param showBackCommand
	 *            adds a back command when set and no exit command is added
	 */
	public CaptureForm(VideoCaptureScreen owner, boolean isCallStackEmpty,
			boolean showBackCommand) {
		a(new com.sun.lwuit.layouts.a());
		d(false);
		centerPanel = new com.sun.lwuit.b();
		centerPanel.a(new com.sun.lwuit.layouts.a());
		centerPanel.aS().a((c) null);
		this.owner = owner;
		// Command ids: 1 captures, 0 stops capture and accepts, 2 stops capture and cancels. When
		// both flags are set, exit wins over back.
		captureButton = new al("Capture",
				1);
		f(captureButton);
		if (isCallStackEmpty) {
			exitButton = new al("Exit",
					0);
			f(exitButton);
		} else if (showBackCommand) {
			exitButton = new al("Back",
					2);
			f(exitButton);
		}
		videoView = owner.getVideoControl();
		centerPanel.a("Center", videoView);
		a("Center", centerPanel);
		// One capture thread per form, started at once; it does nothing until wake is called.
		captureThread = new FrameCaptureThread(owner);
		captureThread.start();
	}

	public final void b(al command) {
		// The thread is stopped before accept or cancel, since both release the player.
		if (command.a() == 0) {
			captureThread.halt();
			owner.accept();
		} else if (command.a() == 2) {
			captureThread.halt();
			owner.cancel();
		} else if (command.a() == 1) {
			startCapture();
		}
	}

	public final void a(int keycode) {
		int gameAction = i.a().e(keycode);
		// Game action FIRE captures, the same as command 1. Other keys get the form's own handling.
		if (gameAction == Canvas.FIRE) {
			startCapture();
		} else {
			super.a(keycode);
		}
	}

	public final void stopCapture() {
		captureThread.halt();
	}

	private void startCapture() {
		captureThread.wake();
	}

	/**
	 * Starts the video playback
	 */
	protected final void l() {
		if (videoView != null) {
			videoView.a();
		}
		super.l();
	}

	/**
	 * Stops the video playback
	 */
	protected final void m() {
		if (videoView != null) {
			videoView.b();
		}
		super.m();
	}
}
