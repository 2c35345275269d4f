package com.galririo.vm.video;

import com.galririo.component.PannableView;
import com.sun.lwuit.al;
import com.sun.lwuit.plaf.c;
import com.sun.lwuit.w;
import com.sun.lwuit.y;

/**
 * This is a form that presents a frozen copy of the frame being
 * rendered by the Player. The user is then prompted to either
 * use the image, or return to the video mode and take a new
 * snapshot.
 */
public final class PreviewForm extends w {
	private final VideoCaptureScreen owner;
	private al acceptButton;
	private al retryButton;
	private com.sun.lwuit.b previewPanel;
	private PannableView previewImage;

	/**
	 * Creates a new preview form.
	 * 
	 * @param owner the capture controller
	 */
	public PreviewForm(VideoCaptureScreen owner) {
		a(new com.sun.lwuit.layouts.a());
		d(false);
		previewPanel = new com.sun.lwuit.b();
		previewPanel.a(new com.sun.lwuit.layouts.a());
		previewPanel.aS().a((c) null);
		a("Center", previewPanel);
		this.owner = owner;
		// Command ids matter to b: 1 uploads, 0 goes back to the capture form.
		acceptButton = new al("Accept", 1);
		f(acceptButton);
		retryButton = new al("Retry", 0);
		f(retryButton);
	}

	public final void b(al command) {
		if (command.a() == 0) {
			owner.showCaptureForm();
		} else if (command.a() == 1) {
			owner.upload();
		}
	}

	/**
	 * Downsamples the given image to the target size
	 */
	private static y downsample(y image, int targetWidth, int targetHeight) {
		// Nearest-neighbour sampling. sourceArray is walked as rows of image.d() entries, and
		// error accumulators spread the remainders, so the target sizes need not divide the source
		// evenly.
		int[] sourceArray = image.i();
		int[] targetArray = new int[targetWidth * targetHeight];

		// For 640 by 480 into 320 by 240, each output pixel steps 2 entries and each output row
		// skips one extra source row of 640, with no remainders.
		int skipPerLineS = (image.e() / targetHeight * image.d()) - image.d();
		int overflowPerLineS = image.e() % targetHeight;
		int skipPerPixelS = image.d() / targetWidth;
		int overflowPerPixelS = image.d() % targetWidth;

		int position = 0;
		int source = 0;
		int errLine = 0;
		for (int row = targetHeight; row > 0; --row) {
			int errPixel = 0;
			for (int col = targetWidth; col > 0; --col) {
				targetArray[position] = sourceArray[source];
				position += 1;
				source += skipPerPixelS;
				// Example: d() of 500 into 320 steps 1 entry, plus an extra entry on 180 of every
				// 320 pixels.
				errPixel += overflowPerPixelS;
				if (errPixel >= targetWidth) {
					errPixel -= targetWidth;
					source += 1;
				}
			}
			source += skipPerLineS;
			errLine += overflowPerLineS;
			if (errLine >= targetHeight) {
				errLine -= targetHeight;
				source += image.d();
			}
		}

		return y.a(targetArray, targetWidth, targetHeight);
	}

	/**
	 * Updates the preview image that will be shown in this form.
	 */
	public final void setPreviewImage(y image) {
		int viewWidth = owner.getVideoControl().ap();
		int viewHeight = owner.getVideoControl().aq();
		boolean scaled = false;

		// Scaling happens if either d() exceeds viewWidth or e() exceeds viewHeight. It then maps
		// to exactly viewWidth by viewHeight, so proportions are not kept.
		if (image.d() > viewWidth) {
			scaled = true;
		}
		if (image.e() > viewHeight) {
			scaled = true;
		}

		if (scaled) {
			image = downsample(image, viewWidth, viewHeight);
		}

		previewImage = new PannableView(image, viewWidth, viewHeight);
		previewImage.aS().a((c) null);
		previewImage.aS().e(0);
		previewImage.j(true);
		previewImage.k(false);
		previewPanel.a("Center", previewImage);
	}
}
