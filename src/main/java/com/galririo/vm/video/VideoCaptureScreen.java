package com.galririo.vm.video;

import com.galririo.common.MessageBundle;
import com.galririo.http.HttpResponseException;
import com.galririo.http.ResponseCallback;
import com.galririo.http.UploadTask;
import com.galririo.multimedia.CameraControls;
import com.galririo.multimedia.SnapshotEncoding;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.af;
import com.sun.lwuit.x;
import com.sun.lwuit.y;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Implements the video capture control of the application.
 */
public final class VideoCaptureScreen {
	private ScriptRunner host;
	private String imageName;
	private String sizeName;
	private com.galririo.vm.lwuiview.DialogScreen view;

	/**
	 * UploadTask used to communicate with the servers
	 */
	private UploadTask uploadTask;

	/**
	 * Still image data captured from the view finder
	 */
	private byte[] imageBytes;

	/**
	 * Encoding of the last captured frame. upload reads its extension and MIME type, so upload
	 * requires onFrame to have run since start.
	 */
	private SnapshotEncoding frameEncoding;

	/**
	 * The time (System.currentTimeMillis) at which the HTTP request was
	 * initiated. Used as id to match responses with HTTP requests.
	 */
	private long requestTime;

	/**
	 * System's video player used to read frames from the video device
	 */
	private Player player;

	/**
	 * View Finder screen. Displays the video preview and the capture
	 * commands.
	 */
	private CaptureForm captureForm;

	/**
	 * Snapshot preview screen. Displays a frozen copy of the picture captured
	 * from the video. The user can then decide if he wants to use it, or retry.
	 */
	private PreviewForm previewForm;

	/**
	 * Video control added to the View Finder to render the video.
	 */
	private af videoControl;

	public final af getVideoControl() {
		return videoControl;
	}

	public final String getSizeName() {
		return sizeName;
	}

	public VideoCaptureScreen(ScriptRunner host, com.galririo.vm.lwuiview.DialogScreen view) {
		this.host = host;
		uploadTask = new UploadTask();
		this.view = view;
	}

	/**
	 * Starts capturing an image. The uploaded result is stored under the
	 * given image name. Returns false, after a message, when the camera cannot start.
	 */
	public final boolean start(String imageName, String sizeName) {
		// Clears the previous capture so a restart never uploads an older image.
		imageBytes = null;
		frameEncoding = null;
		this.imageName = imageName;
		this.sizeName = sizeName;

		/*
		 * Initializes the capture screens, starts the player and connects it to
		 * the video control
		 */
		try {
			initCapture();
			return true;
		} catch (IOException ex) {
			x.a(MessageBundle.getMessage(805),
					MessageBundle.getMessage(801),
					"Ok", null);
		} catch (MediaException ex) {
			x.a(MessageBundle.getMessage(805),
					MessageBundle.getMessage(801),
					"Ok", null);
		}
		return false;
	}

	/**
	 * Order matters. CaptureForm's constructor reads getVideoControl and starts a thread that
	 * reads getPlayer, so player and videoControl must be set before it is built.
	 */
	private void initCapture() throws IOException, MediaException {
		previewForm = new PreviewForm(this);

		/*
		 * Creates the player.
		 */
		player = createPlayer();

		videoControl = new af(player);
		videoControl.a(false);

		// Camera controls may lack on some devices
		if (CameraControls.isAvailable()) {
			CameraControls.configureZoom(player);
			CameraControls.configureExposure(player);
		}

		// Exit command when the host call stack is empty, otherwise back if enabled.
		captureForm = new CaptureForm(this, host.isCallStackEmpty(),
				host.isBackEnabled());

		captureForm.e();
	}

	/**
	 * Stops the player and releases all resources
	 */
	private void release() {
		// Guarded by videoControl, so a second call does nothing. The capture thread is stopped
		// before the player is deallocated and closed.
		if (videoControl != null) {
			videoControl.b();
			videoControl = null;
			captureForm.stopCapture();
			captureForm = null;
			player.deallocate();
			player.close();
			player = null;
		}
	}

	/**
	 * Creates a new video player
	 * 
	 * @throws javax.microedition.media.MediaException
	 * @throws java.io.IOException
	 * @return the new video player
	 */
	private static Player createPlayer() throws IOException, MediaException {
		Player newPlayer = null;
		String platform = System.getProperty("microedition.platform");

		if (platform != null && platform.indexOf("Nokia") >= 0) {
			try {
				newPlayer = Manager.createPlayer("capture://image");
			} catch (MediaException ex) {
			} catch (Error err) {
			}
		}

		if (newPlayer == null) {
			newPlayer = Manager.createPlayer("capture://video");
		}

		// Failures of realize propagate to start and its callers, once the player is closed.
		try {
			newPlayer.realize();
		} catch (MediaException ex) {
			newPlayer.close();
			throw ex;
		} catch (SecurityException ex) {
			newPlayer.close();
			throw ex;
		}
		return newPlayer;
	}

	/**
	 * Called when a new frame was captured from the video.
	 * 
	 * @param bytes
	 *            the captured image data
	 */
	public final void onFrame(byte[] bytes, SnapshotEncoding frameEncoding)
			throws Exception {
		// Runs on the capture thread; any exception here ends that thread through its catch-all.
		imageBytes = bytes;
		this.frameEncoding = frameEncoding;

		// Stops the video preview
		videoControl.b();

		// Creates a LWUIT Image from the captured data and displays it
		previewForm.setPreviewImage(y.b(imageBytes, 0, imageBytes.length));
		previewForm.e();
	}

	/**
	 * Cancels the current capture
	 */
	public final void cancel() {
		release();
		// Goes back to the previous screen
		host.returnFromCall();
	}

	/**
	 * Releases the camera and exits
	 */
	public final void accept() {
		release();
		host.exit();
	}

	/**
	 * Shows the capture form again
	 */
	public final void showCaptureForm() {
		captureForm.e();
	}

	/**
	 * Uploads the current image to the server.
	 */
	public final void upload() {
		Hashtable params = host.getClientParams();

		// The timestamp is stored and also sent as userData. Each callback acts only if userData
		// equals the latest value, so callbacks of an earlier upload are ignored once a newer one
		// starts.
		requestTime = System.currentTimeMillis();

		uploadTask.upload(host.getAppProperty("JmUploadFileUrl"),
				params,
				imageBytes,
				frameEncoding.getFileExtension(),
				frameEncoding.getMimeType(),
				new ResponseCallback() {
					public final void onSuccess(byte[] bytes, Object userData) {
						if (new Long(requestTime).equals(userData)) {
							handleUploadResponse(bytes);
						}
					}

					public final void onError(String message, Exception ex,
							Object userData) {
						if (new Long(requestTime).equals(userData)) {
							// Message choice: the given text when there is no exception, message
							// 308 for SecurityException, describe() for HttpResponseException,
							// otherwise toString.
							String errorText = null;
							if (ex == null) {
								errorText = message;
							} else if (ex instanceof SecurityException) {
								errorText = MessageBundle.getMessage(308);
							} else if (ex instanceof HttpResponseException) {
								errorText = ((HttpResponseException) ex)
										.describe();
							} else {
								errorText = ex.toString();
							}

							x.a(MessageBundle.getMessage(805),
									errorText,
									"Ok", null);
						}
					}

					public final void onStart(Object userData) {
						if (new Long(requestTime).equals(userData)) {
							view.showText(MessageBundle.getMessage(803),
									MessageBundle.getMessage(804));
						}
					}
				}, new Long(requestTime));
	}

	/**
	 * Processes the reply seen when uploading the captured image.
	 * 
	 * @param data
	 *            the data that is returned. In practice this shall be the URL
	 *            to the newly created image data.
	 */
	private void handleUploadResponse(byte[] data) {
		String url = null;

		// Null data leaves url null, and release and setPrefixedValue still run. If UTF-8 decoding
		// throws, decoding falls back to the platform charset.
		if (data != null) {
			try {
				url = new String(data, "UTF-8").trim();
			} catch (Exception ex) {
				url = new String(data).trim();
			}
		}

		// Releases the camera and passes the result to the host
		release();
		host.setPrefixedValue(url, url, imageName);
	}

	/**
	 * Gets the media player
	 * 
	 * @return the media player
	 */
	public final Player getPlayer() {
		return player;
	}
}
