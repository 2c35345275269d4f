package com.galririo.vm.lwuiview;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.galririo.component.PannableView;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;
import com.sun.lwuit.y;

import javax.microedition.lcdui.Canvas;

/**
 * Screen that presents text as a sequence of QR codes.
 */
public final class QrReaderScreen extends BaseScreen {
	/**
	 * Error correction level to be used when generating QR codes.
	 */
	private static final ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;

	/**
	 * Number of characters to place in each QR code block
	 */
	private int chunkSize = 50;

	/**
	 * Number of seconds to wait between each QR code block
	 */
	private int pauseSeconds = 1;

	/**
	 * Number of milliseconds to wait until showing the next status page
	 */
	private static long frameDelay = 300;

	/**
	 * Currently displayed QR code image
	 */
	private y qrImage;

	/**
	 * Text shown above the QR codes
	 */
	private String currentText;

	/**
	 * Flag that signals if we are running the sequence of QR codes
	 */
	private boolean running;

	/**
	 * Thread that displays all QR codes
	 */
	private Thread worker;

	/**
	 * Used to display the status messages
	 */
	private com.sun.lwuit.r statusLabel = new com.sun.lwuit.r();

	/**
	 * Image shown below the status messages
	 */
	private ae imageView;

	/**
	 * Used to display the current QR code
	 */
	private PannableView preview;

	public QrReaderScreen(ScriptRunner host, y logo) {
		super(host);
		statusLabel.aS().a((com.sun.lwuit.plaf.c) null);
		statusLabel.j(false);
		imageView = new ae(logo);
		imageView.aS().a((com.sun.lwuit.plaf.c) null);
		imageView.aS().e(0);
		imageView.j(false);
		imageView.f(4);
		imageView.o(4);
	}

	/**
	 * Handles the command selected by the user
	 * 
	 * @param c
	 */
	public final boolean handleCommand(al c) {
		// Stop running
		if (running && worker != null) {
			// Any command stops a running sequence, and interrupt cuts the worker's sleep short.
			// Always returns true.
			running = false;
			worker.interrupt();
			worker = null;
		}

		return true;
	}

	/**
	 * Resets all the members of the controller
	 */
	private void reset() {
		// Also called by the worker at the end of a sequence, on the worker thread.
		contentPanel.z();
		preview                       = null;
		qrImage                       = null;
		currentText                   = null;
		running                       = false;
		b((String) null);
		o().a((y) null);
	}

	/**
	 * Shows a rapid succession of QR codes of the given text, below the
	 * given caption.
	 * 
	 * @param qrText
	 *            the (potentially large) text to be presented
	 * @param caption
	 *            the status text shown before the QR codes
	 */
	public final void showQrCodes(String qrText, String caption) {
		// chunkSize scales with the square of the shorter content axis: 240 gives 57600 / 275 =
		// 209 characters per code.
		reset();
		updateMenuCommand();
		reloadTempCommands();

		// Get the size of the minimum display axis
		int axis = Math.min(getContentHeight(), getContentWidth());

		// Match chunk size to QR table
		chunkSize           = (axis * axis) / 275;

		currentText         = caption;
		// pauseSeconds is always 1 here, so the worker always starts.
		pauseSeconds        = 1;

		com.sun.lwuit.util.e.a("Screen size: " + getContentWidth() + "x" + getContentHeight() + "\n",
				1);
		showStatus(currentText);

		// Creates a worker thread that presents all QR codes
		if (pauseSeconds > 0) {
			worker = createSenderThread(qrText, this);
			worker.start();
		}
	}

	/**
	 * Encodes the given data into a LWUIT Image, that can be directly presented
	 * on the screen.
	 * 
	 * @param data
	 *            the data to be encoded as QR
	 * @return the Qr Code image
	 */
	private y encodeQr(String data) {
		int axis = Math.min(getContentWidth(), getContentHeight());

		try {
			QRCode qrCode = Encoder.encode(data,
					errorCorrectionLevel);

			ByteMatrix matrix = qrCode.getMatrix();

			// One spare block on each side: with axis 240 and a matrix width of 25, blockSize is 240 /
			// 27 = 8.
			int blockSize = axis / (matrix.getWidth() + 2); // 1 block padding
			// around
			y qr = y.a(getContentWidth(),
					getContentHeight(),
					0xFFFFFF);

			// Paints everything white by default
			int startY = (getContentHeight() - blockSize * matrix.getHeight()) / 2;
			// Both offsets centre the painted blocks in the content area.
			int startX = (getContentWidth() - blockSize * matrix.getWidth()) / 2;

			qr.c().a(0x000000);

			// Paints black for the QR Code
			for (int r = 0; r < matrix.getWidth(); r++) {
				for (int c = 0; c < matrix.getHeight(); c++) {
					if (1 == matrix.get(c, r)) {
						int x = startX + blockSize * c;
						int y = startY + blockSize * r;
						qr.c().d(x, y, blockSize, blockSize);
					}
				}
			}

			return qr;
		} catch (WriterException exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Rebuilds the panel on every call, and runs on the worker thread between codes.
	 */
	private void showStatus(String message) {
		contentPanel.z();
		statusLabel.b(message);
		contentPanel.a("North", statusLabel);
		contentPanel.a("Center", imageView);
		contentPanel.ae();
		System.gc();
	}

	/**
	 * Shows the current QR code
	 */
	private void showCurrentQr() {
		contentPanel.z();
		preview = new PannableView(qrImage,
				getContentWidth(),
				getContentHeight());
		preview.aS().a((com.sun.lwuit.plaf.c) null);
		preview.aS().e(0);
		preview.j(true);
		preview.aS().a(0xffffff);
		contentPanel.a("Center", preview);
		contentPanel.ae();
		System.gc();
	}

	/**
	 * The FIRE action leaves the screen and reports null values.
	 */
	public final void a(int keycode) {
		int action = com.sun.lwuit.i.a().e(keycode);
		if (action == Canvas.FIRE) {
			animateOut();
			appContext.setPrefixedValue(null, null, null);
		}
	}

	/**
	 * Creates the worker Thread that displays the QR code in the given data
	 * 
	 * @param data
	 *            the data whose QrCode is to be presented
	 * @param screen
	 * @return the new Thread
	 */
	private Thread createSenderThread(final String data,
									  final QrReaderScreen screen) {
		return new Thread() {
			public final void run() {
				try {
					// The class object is the lock, so senders of all instances run one at a time.
					// running is set inside the lock, and a sender that finds it already set does
					// nothing.
					synchronized (screen.getClass()) {
						if (!screen.running) {
							screen.running = true;
							// Example: 450 characters with chunkSize 209 give 3 codes; the status
							// before the second code reads "2 QRCODEs left!".
							int qrCodes = (int) Math
									.ceil(((double) data.length()) / chunkSize);

							// With chunkSize 209, each code stays up 1000 + 2090 = 3090 ms.
							long pauseMillis = (pauseSeconds * 1000)
									+ (chunkSize * 10);

							for (int i = 0; i < data.length(); i += chunkSize) {
								com.sun.lwuit.util.e.a("The number of component counts "
										+ screen.ah());
								// running is re-checked between steps so a stop takes effect
								// before the next slow call.
								if (!screen.running) {
									break;
								}

								if (i > 0) {
									screen
											.showStatus(--qrCodes
													+ " QRCODEs left!");
									if (!screen.running) {
										break;
									}

									// Waits a bit before showing the QR code
									Thread.sleep(frameDelay);
								}

								// Encodes the data into QR
								if (!screen.running) {
									break;
								}

								// The end index is clamped, so the last chunk may be shorter.
								String subData = data.substring(i, Math.min(i
										+ chunkSize, data.length()));
								screen.qrImage = screen.encodeQr(subData);
								if (!screen.running) {
									break;
								}

								// Shows the data and waits
								screen.showCurrentQr();

								if (!screen.running) {
									break;
								}
								Thread.sleep(pauseMillis);
							}

							// Reached only when the loop ends without interruption. An interrupt
							// skips reset, but running is cleared below either way.
							screen.reset();
						}
					}
				} catch (InterruptedException ex) {
				}

				screen.running = false;
			}
		};
	}
}
