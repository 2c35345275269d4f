package com.galririo.vm.lwuiview;

import com.galririo.common.TextUtils;
import com.galririo.http.HttpClient;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;
import com.sun.lwuit.events.b;
import com.sun.lwuit.y;

/**
 * Displays a grid of image blocks, that can be selected.
 */
public final class GalleryScreen extends BaseScreen implements
		com.sun.lwuit.events.c, Runnable {
	/**
	 * Photo elements to display
	 */
	private y[]                           images;
	private String[]                      imageNames;
	private int[]                         jumpIndexes;
	private String[]                      imageUrls;
	private String[]                      cacheKeys;

	/**
	 * Placeholder for the images not yet downloaded
	 */
	private y                             placeholder;

	/**
	 * Total number of image elements to display
	 */
	private int                           imageCount;

	/**
	 * Number of columns and rows in the grid
	 */
	private int                           columns;
	private int                           rowCount;

	/**
	 * Size of the thumbnail to display
	 */
	private int                           thumbSize;

	/**
	 * Thread that gets the images in the background
	 */
	private volatile Thread               loaderThread;

	/**
	 * Utility instance used to manipulate URLs
	 */
	private TextUtils                 urlUtil;

	/**
	 * Http client used to load images
	 */
	private HttpClient                    httpClient;

	/**
	 * Flag that is controlled to enable/disable the threads managing the
	 * retrieval of images
	 */
	private volatile boolean              loading;

	/**
	 * Name of the value that receives the URL of the chosen image
	 */
	private String                        resultName;

	/**
	 * Creates a new instance of the controller
	 */
	public GalleryScreen(ScriptRunner host, y loadingLogo) {
		super(host);
		contentPanel.d(true);
		placeholder = loadingLogo;
		httpClient = new HttpClient();
		urlUtil = new TextUtils();
		loading = false;
	}

	private void clearGrid() {
		resetContentPanel();
		contentPanel.d(true);
		images = null;
		imageNames = null;
		cacheKeys = null;
		jumpIndexes = null;
		imageUrls = null;
		loading = false;
		loaderThread = null;
	}

	/**
	 * Presents a grid of images with the given title.
	 */
	public final void showGrid(final String resultName, String title,
			int columnCount, y[] images, String[] imageNames,
			int[] jumpIndexes, String[] imageUrls, String[] cacheKeys) {
		// All arrays run parallel to images and must be at least images.length long. columnCount
		// must be positive.
		clearGrid();

		updateMenuCommand();
		reloadTempCommands();

		// Configures the display container and caption label
		this.resultName = resultName;
		this.images = images;
		this.imageNames = imageNames;
		this.jumpIndexes = jumpIndexes;
		this.imageUrls = imageUrls;
		this.cacheKeys = cacheKeys;

		// Creates the grid and display it
		this.columns = columnCount;
		setHeaderText(title);
		this.imageCount = images.length;
		// Rounds up: 7 images in 3 columns give 2 rows, then 3.
		this.rowCount = imageCount / columns;

		if (this.imageCount > this.rowCount * this.columns) {
			this.rowCount++;
		}

		// Example: ap() of 240 with 3 columns gives (240 - 6) / 3 - 2 = 76.
		this.thumbSize = (contentPanel.ap() - columns * 2)
				/ columns - 2;

		com.sun.lwuit.n first = null;
		contentPanel.a(new com.sun.lwuit.layouts.e(this.rowCount,
				columns));

		// Adds all the images to the container, and starts the download
		// in a separate thread

		ae thumb;
		for (int i = 0; i < imageCount; i++) {
			// Missing images get the placeholder. The loader later replaces tiles by child index,
			// so tiles must be added in image order.
			if (this.images[i] == null) { // Without image
				thumb = new ae(placeholder);
			} else {
				y im = this.images[i];
				if (im.d() > thumbSize) {
					im = im.b(thumbSize);
				}
				if (im.e() > thumbSize) {
					im = im.c(thumbSize);
				}
				thumb = new ae(im);
			}

			thumb.j(thumbSize);
			thumb.f(4);
			thumb.aS().a((com.sun.lwuit.plaf.c) null);
			thumb.aS().b(0, 0, 1, 0); // bottom border
			thumb.aS().a(3, 0, 0, 0); // padding for components
			thumb.a(this.imageNames[i]);
			thumb.p(2);
			thumb.j(true);
			thumb.a(this);

			contentPanel.b(thumb);

			if (i == 0) {
				first = thumb;
			}
		}

		if (first != null) {
			first.m(true);
			first.aT();
		}

		// Starts loading the given images as soon as
		// the UI is displayed
		boolean loadImages = false;

		for (int i = 0; i < imageCount; i++) {
			if (this.images[i] != null) {
				// Sets to null so that the storage entry may be removed
				this.cacheKeys[i] = null;
			} else {
				loadImages = true;
			}
		}

		// The loader starts only if some image is missing.
		if (loadImages) {
			loading = true;
			loaderThread = new Thread(this);
			loaderThread.start();
		}
	}

	/**
	 * Updates the thumbnail image of the given button
	 * 
	 * @param im
	 * @param i
	 */
	private void setThumbnail(y im, int i) {
		if (im != null) {
			if (im.d() > thumbSize) {
				im = im.b(thumbSize);
			}
			if (im.e() > thumbSize) {
				im = im.c(thumbSize);
			}

			// Child index i equals the image index because showGrid adds one tile per image, in
			// order. Runs on the loader thread.
			ae thumb = (ae) contentPanel.f(i);
			thumb.a(im);
			thumb.b(im);
			thumb.c(im);
		}

		contentPanel.ae();
	}

	/**
	 * Handles the various commands
	 */
	public final boolean handleCommand(al command) {
		// Any command clears loading, so the loader stops at its next iteration.
		loading = false;

		// Command id 1 opens the focused tile and returns false; other commands return true.
		if (command.a() == 1) {
			int selected = -1;
			com.sun.lwuit.n cmp = N();
			if (cmp != null && cmp instanceof ae) {
				selected = contentPanel.k(cmp);
				openImage(selected);
			}
			// Cancel default behavior
			return false;
		} else {
			return true;
		}
	}

	public final void a(b evt) {
		if (evt.a() instanceof ae) {
			int selected = -1;
			com.sun.lwuit.n cmp = (com.sun.lwuit.n) evt
					.a();

			selected = contentPanel.k(cmp);
			openImage(selected);
		}
	}

	/**
	 * Processes the selection of the given image tile by executing the given
	 * subroutine
	 * 
	 * @param selected
	 */
	private void openImage(final int selected) {
		// Stops loading before leaving. Passes imageUrls[selected], not imageNames, together with
		// jumpIndexes[selected] to subroutine 0.
		loading = false;
		final String imageUrl = imageUrls[selected];
		System.out.println("Image name " + imageUrl);
		animateOut();
		appContext.callSubroutine(0, resultName,
				imageUrl, jumpIndexes[selected]);
	}

	/**
	 * Loads all the missing images and places them in order. A loader that a later showGrid
	 * replaced stops, and its image goes neither to the new tiles nor under their cache keys.
	 */
	public final void run() {
		try {
			for (int i = 0; i < imageUrls.length && loading
					&& loaderThread == Thread.currentThread(); i++) {
				StringBuffer sb = new StringBuffer();
				// Only missing images that have a URL are fetched.
				if (images[i] == null && imageUrls[i] != null) {
					// URLs starting with "http" are used unchanged. Others are sent as an id to
					// JmImageUrl, sized to the thumbnail, e.g. "?id=42&w=76&h=76".
					if (TextUtils.hasPrefix(
							imageUrls[i].getBytes(),
							"http".getBytes())) {
						// Do not attach image dimensions
						sb.append(imageUrls[i]);
					} else {
						sb.append(appContext
								.getAppProperty("JmImageUrl"));
						sb.append("?id=");
						sb.append(imageUrls[i]);
						sb.append('&');
						sb.append("w=").append(thumbSize);
						sb.append("&h=").append(thumbSize);
					}

					// Executes the given server call
					byte[] bytes = httpClient.fetchBytes(
							sb.toString(),
							-1);

					y im = null;

					if (bytes != null) {
						im = y.b(bytes, 0, bytes.length);
					}

					// Saves the image to be ready next
					// time the screen
					// is displayed
					if (im != null && loaderThread == Thread.currentThread()) {
						// Saved under the image's cache key only when the bytes decode.
						appContext.saveRecord(cacheKeys[i],
								bytes);
						setThumbnail(im, i);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends the whole loop, so later images keep the placeholder.
			ex.printStackTrace();
		} finally {
			try {
				System.gc();
			} catch (Exception ex1) {
			}
		}
	}
}
