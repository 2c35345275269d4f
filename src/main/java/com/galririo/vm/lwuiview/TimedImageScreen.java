/*
 * Shows one image in a PannableView and closes the screen after a countdown whose length each
 * showImage call sets. showImage resets the screen, stores autoCloseSeconds, and either shows the
 * supplied image and starts the countdown, or puts the caption over the placeholder and starts run
 * on a loader thread. run builds the URL, fetches and decodes the image, caches the bytes under
 * cacheKey and, if closed is still false, calls displayImage, which starts a new countdown. The
 * FIRE handler and the countdown each run the closing steps themselves; FIRE sets closed, which
 * the countdown reads both while polling and before it closes.
 */
package com.galririo.vm.lwuiview;

import com.galririo.common.TextUtils;
import com.galririo.component.PannableView;
import com.galririo.http.HttpClient;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;
import com.sun.lwuit.y;

import javax.microedition.lcdui.Canvas;

public final class TimedImageScreen extends BaseScreen implements Runnable {
   private HttpClient httpClient;
   private boolean fullSize;
   private TextUtils byteHelper;
   /**
    * Set by handleCommand and FIRE and cleared by resetScreen; the countdown and run read it from
    * their own threads.
    */
   private volatile boolean closed;
   private String cacheKey;
   /**
    * Identifies the current download; resetScreen nulls it, so an earlier loader no longer
    * matches.
    */
   private volatile Thread loaderThread;
   private String imageId;

   public TimedImageScreen(ScriptRunner appContext, y placeholderImage) {
      super(appContext);
      this.fullSize = false;
      this.httpClient = new HttpClient();
      this.byteHelper = new TextUtils();
      this.captionLabel = new com.sun.lwuit.r();
      this.captionLabel.aS().a((com.sun.lwuit.plaf.c)null);
      this.captionLabel.j(false);
      this.placeholder = new ae(placeholderImage);
      this.placeholder.aS().a((com.sun.lwuit.plaf.c)null);
      this.placeholder.aS().e(0);
      this.placeholder.j(false);
      this.placeholder.f(4);
      this.placeholder.o(4);
      this.closed = false;
   }

   /**
    * Overwritten by every showImage, so 7 applies only before the first call; resetScreen leaves
    * it, so displayImage uses the last value passed.
    */
   private int autoCloseSeconds = 7;
   private PannableView imageView;
   private com.sun.lwuit.r captionLabel;
   private y image;
   private ae placeholder;
   private String caption;

   /**
    * Marks closed so the countdown skips its closing steps, and returns true so BaseScreen's
    * dispatch goes on.
    */
   public final boolean handleCommand(al command) {
      this.closed = true;
      return true;
   }

   private void resetScreen() {
      this.contentPanel.z();
      this.imageView = null;
      this.image = null;
      this.caption = null;
      this.imageId = null;
      this.cacheKey = null;
      this.fullSize = false;
      // Reset so the next image's countdown can run. displayImage calls this too, clearing
      // imageId, cacheKey and fullSize after a download. A download still running is disowned.
      this.closed = false;
      this.loaderThread = null;
      this.b((String)null);
      this.o().a((y)null);
   }

   public final void showImage(y image, String caption, String imageId, String cacheKey, int autoCloseSeconds) {
      this.resetScreen();
      this.updateMenuCommand();
      this.reloadTempCommands();
      this.image = image;
      this.caption = caption;
      this.imageId = imageId;
      this.cacheKey = cacheKey;
      // A value of 0 or less means no countdown for this image or for any download it starts.
      this.autoCloseSeconds = autoCloseSeconds;
      if (this.image != null) {
         this.imageView = new PannableView(this.image, this.getContentWidth(), this.getContentHeight());
         this.imageView.aS().a((com.sun.lwuit.plaf.c)null);
         this.imageView.aS().e(0);
         this.imageView.j(true);
         this.contentPanel.a("Center", this.imageView);
         this.contentPanel.ae();
      } else if (this.caption != null) {
         this.captionLabel.b(this.caption);
         this.contentPanel.a("North", this.captionLabel);
         this.contentPanel.a("Center", this.placeholder);
         this.contentPanel.ae();
      }

      // Without an image the loader starts even when caption is null, and run then needs a
      // non-null imageId or it throws and only prints the exception.
      if (image != null) {
         if (this.autoCloseSeconds > 0) {
            this.startAutoClose();
         }
      } else {
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      }

   }

   public final void a(int keyCode) {
      if (com.sun.lwuit.i.a().e(keyCode) == Canvas.FIRE) {
         // Set before the closing steps, so the countdown's last check sees it and does not repeat
         // them.
         this.closed = true;
         this.animateOut();
         this.appContext.setPrefixedValue(null, null, null);
      } else {
         super.a(keyCode);
      }
   }

   // Closes the screen after autoCloseSeconds unless it was closed earlier, polling every 250 ms.
   private void startAutoClose() {
      Thread timer = new Thread(new Runnable() {
         private final TimedImageScreen screen;
         private final PannableView view;

         {
            this.screen = TimedImageScreen.this;
            // The view is captured when the timer starts; a later image installs another view,
            // which fails this timer's last check.
            this.view = TimedImageScreen.this.imageView;
         }

         public final void run() {
            // For 3 seconds this is 3000 ms, twelve sleeps of 250 ms unless closed turns true
            // first; an interrupted sleep still counts.
            long remaining = TimedImageScreen.getAutoCloseSeconds(this.screen) * 1000;

            while(remaining > 0L && !TimedImageScreen.isClosed(this.screen)) {
               try {
                  Thread.sleep(250L);
               } catch (InterruptedException e) {
               }

               remaining -= 250L;
            }

            // closed is checked again because it may have been set during the last sleep, and the
            // image must still be the one counted for. This path does not set closed itself.
            if (remaining <= 0L && !TimedImageScreen.isClosed(this.screen) && this.screen.imageView == this.view) {
               this.screen.setCancellable(false);
               this.screen.animateOut();
               this.screen.appContext.setPrefixedValue(null, null, null);
            }

         }
      });
      timer.start();
   }

   /**
    * Called from run on the loader thread; it uses the autoCloseSeconds that showImage stored.
    */
   private void displayImage(y loadedImage) {
      this.resetScreen();
      this.imageView = new PannableView(loadedImage, this.getContentWidth(), this.getContentHeight());
      this.imageView.aS().a((com.sun.lwuit.plaf.c)null);
      this.imageView.aS().e(0);
      this.imageView.j(true);
      this.contentPanel.a("Center", this.imageView);
      this.contentPanel.ae();
      if (this.autoCloseSeconds > 0) {
         this.startAutoClose();
      }

   }

   public final void run() {
      try {
         StringBuffer url = new StringBuffer();
         // An id starting with http is the whole URL; otherwise JmImageUrl gets id, w and h.
         if (TextUtils.hasPrefix(this.imageId.getBytes(), "http".getBytes())) {
            url.append(this.imageId);
         } else {
            url.append(this.appContext.getAppProperty("JmImageUrl"));
            url.append("?id=");
            url.append(this.imageId);
            // Twice this screen's ap() and aq() is requested; 240 by 320 asks for w=480&h=640.
            int width = this.ap() * 2;
            int height = this.aq() * 2;
            if (this.fullSize) {
               width = this.getContentWidth();
               height = this.getContentHeight();
            }

            url.append("&w=");
            url.append(width);
            url.append("&h=");
            url.append(height);
         }

         byte[] data = this.httpClient.fetchBytes(url.toString(), -1);
         y loadedImage = null;
         if (data != null) {
            loadedImage = y.b(data, 0, data.length);
         }

         // Results from a loader disowned by resetScreen or a newer showImage are dropped.
         if (loadedImage != null && this.loaderThread == Thread.currentThread()) {
            // Data is saved under cacheKey only after it decodes. A failed fetch keeps the caption
            // and placeholder, and a screen closed meanwhile stays closed.
            this.appContext.saveRecord(this.cacheKey, data);
            if (!this.closed) this.displayImage(loadedImage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            System.gc();
         } catch (Exception e) {
         }
      }
   }

   /**
    * These static methods let the countdown Runnable read autoCloseSeconds and closed.
    */
   static int getAutoCloseSeconds(TimedImageScreen screen) {
      return screen.autoCloseSeconds;
   }

   static boolean isClosed(TimedImageScreen screen) {
      return screen.closed;
   }
}
