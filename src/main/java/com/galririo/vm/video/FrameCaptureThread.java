package com.galririo.vm.video;

import com.galririo.common.MessageBundle;
import com.galririo.multimedia.CameraControls;
import com.galririo.multimedia.SnapshotConfig;
import com.galririo.multimedia.SnapshotEncoding;
import com.sun.lwuit.x;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Worker thread that waits for start commands and captures a
 * single frame from the Video control.
 */
final class FrameCaptureThread extends Thread {
	private final VideoCaptureScreen owner;
	private final Object lock;
	private boolean stopped;
	private SnapshotEncoding frameEncoding = null;

	public FrameCaptureThread(VideoCaptureScreen owner) {
		super();
		this.owner = owner;
		lock = new Object();
		stopped = false;
	}

	/**
	 * Blocks until wake or stop notifies the lock. A notify sent while this thread is not waiting
	 * is not kept, and an interrupt returns just like a signal.
	 */
	private void waitForSignal() {
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException ex) {
			}
		}
	}

	public final void run() {
		try {
			Player player = owner.getPlayer();

			// One frame is captured per signal. stopped is tested before capturing and again after
			// onFrame, so a stop during capture ends the loop instead of waiting again.
			while (true) {
				waitForSignal();
				if (stopped) {
					break;
				}

				if (CameraControls.isAvailable()) {
					CameraControls.configureFocus(player);
				}

				byte[] bytes = captureFrame();

				owner.onFrame(bytes, frameEncoding);
				if (stopped) {
					break;
				}
			}
		} catch (MediaException ex) {
			// Any exception ends the loop for good; later wakes are not served by this thread.
			x.a(MessageBundle.getMessage(805),
					MessageBundle.getMessage(807),
					"Ok", null);
		} catch (Exception ex) {
			x.a(MessageBundle.getMessage(805),
					"ERROR: " + ex.toString(),
					"Ok", null);
		}
	}

	public final void wake() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public final void halt() {
		this.stopped = true;
		wake();
	}

	private byte[] captureFrame()
			throws MediaException {
		byte[] imageBytes;
		// The encoding picked for the size name is tried first, then the default one. The field
		// keeps whichever produced the bytes, and onFrame receives it. A second null result
		// throws, so null is never returned.
		frameEncoding = SnapshotConfig.pickEncoding(owner
				.getSizeName());

		if (frameEncoding == null) {
			frameEncoding = SnapshotConfig.defaultEncoding();
		}

		imageBytes = owner.getVideoControl()
				.a(frameEncoding.getSpec());
		if (imageBytes == null) {
			frameEncoding = SnapshotConfig.defaultEncoding();
			imageBytes = owner.getVideoControl()
					.a(frameEncoding.getSpec());
			if (imageBytes == null) {
				throw new MediaException(MessageBundle.getMessage(807)
						+ "\r\n" + "Encoding: "
						+ frameEncoding.getSpec());
			}
		}

		return imageBytes;
	}
}
