/*
 * Shows one image in a PannableView, either supplied or downloaded, and closes the screen once
 * autoCloseSeconds have passed. showImage resets the screen and either shows the image at once and
 * starts the countdown, or puts the caption at North over the placeholder and starts run on a
 * loader thread. run fetches and decodes the image, caches the bytes under cacheKey and, unless
 * the screen was closed meanwhile, calls displayImage, which starts a countdown of its own. The
 * volatile closed flag is shared by the UI thread, the loader and the countdown, and closeScreen
 * performs its closing steps only while closed is false.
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

public final class SingleImageScreen extends BaseScreen implements Runnable {
   private HttpClient httpClient;
   private TextUtils byteHelper;
   /**
    * Set by handleCommand and closeScreen and cleared by clearScreen; the countdown and run read
    * it from their own threads.
    */
   private volatile boolean closed = false;
   private String cacheKey;
   /**
    * Identifies the current download; clearScreen nulls it, so a loader started before it no
    * longer matches.
    */
   private volatile Thread loaderThread;
   private String imageId;

   public SingleImageScreen(ScriptRunner appContext, y placeholderImage) {
      super(appContext);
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
    * showImage and displayImage start a countdown only while this is above 0.
    */
   private int autoCloseSeconds = 5;
   private PannableView imageView;
   private com.sun.lwuit.r captionLabel;
   private y image;
   private ae placeholder;
   private String caption;

   /**
    * Marks closed so a running countdown stops, and returns true so BaseScreen's dispatch goes on.
    */
   public final boolean handleCommand(al command) {
      this.closed = true;
      return true;
   }

   private void clearScreen() {
      this.contentPanel.z();
      this.imageView = null;
      this.image = null;
      this.caption = null;
      this.imageId = null;
      this.cacheKey = null;
      // Reset so the next image's countdown can run. displayImage calls this too, so imageId and
      // cacheKey are null after a download. A download still running is disowned.
      this.closed = false;
      this.loaderThread = null;
      this.b((String)null);
      this.o().a((y)null);
   }

   public final void showImage(y image, String caption, String imageId, String cacheKey) {
      this.clearScreen();
      this.updateMenuCommand();
      this.reloadTempCommands();
      this.image = image;
      this.caption = caption;
      this.imageId = imageId;
      this.cacheKey = cacheKey;
      // An image fills Center; with no image the caption, when given, goes North above the
      // placeholder.
      if (this.image != null) {
         this.imageView = new PannableView(this.image, this.getContentWidth(), this.getContentHeight());
         this.imageView.aS().a((com.sun.lwuit.plaf.c)null);
         this.imageView.aS().e(0);
         this.imageView.j(false);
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

   /**
    * FIRE goes through closeScreen, the same path the countdown uses.
    */
   public final void a(int keyCode) {
      if (com.sun.lwuit.i.a().e(keyCode) == Canvas.FIRE) {
         this.closeScreen();
      } else {
         super.a(keyCode);
      }
   }

   /**
    * synchronized together with the closed check, so FIRE and the countdown thread cannot both run
    * the closing steps.
    */
   private synchronized void closeScreen() {
      if (!this.closed) {
         this.closed = true;
         this.setCancellable(false);
         this.animateOut();
         this.appContext.setPrefixedValue(null, null, null);
      }

   }

   // Closes the screen after autoCloseSeconds unless it was closed earlier, polling every 250 ms.
   private void startAutoClose() {
      Thread timer = new Thread(new Runnable() {
         private final SingleImageScreen screen;
         private final PannableView view;

         {
            this.screen = SingleImageScreen.this;
            // The view is captured when the timer starts; a later image installs another view,
            // which fails this timer's last check.
            this.view = SingleImageScreen.this.imageView;
         }

         public final void run() {
            // For 5 seconds this is 5000 ms, 20 sleeps of 250 ms unless closed turns true first.
            long remaining = SingleImageScreen.getAutoCloseSeconds(this.screen) * 1000;

            while(remaining > 0L && !SingleImageScreen.isClosed(this.screen)) {
               try {
                  Thread.sleep(250L);
               } catch (InterruptedException e) {
               }

               // An interrupted sleep still counts its 250 ms.
               remaining -= 250L;
            }

            // remaining also reaches 0 when closed was set during the last sleep. closeScreen's
            // own check then makes this call do nothing. A later image has a countdown of its own.
            if (remaining <= 0L && this.screen.imageView == this.view) {
               SingleImageScreen.forceClose(this.screen);
            }

         }
      });
      timer.start();
   }

   /**
    * Called from run, so this builds the view on the loader thread.
    */
   private void displayImage(y loadedImage) {
      this.clearScreen();
      this.imageView = new PannableView(loadedImage, this.getContentWidth(), this.getContentHeight());
      this.imageView.aS().a((com.sun.lwuit.plaf.c)null);
      this.imageView.aS().e(0);
      this.imageView.j(false);
      this.contentPanel.a("Center", this.imageView);
      this.contentPanel.ae();
      if (this.autoCloseSeconds > 0) {
         this.startAutoClose();
      }

   }

   public final void run() {
      try {
         StringBuffer url = new StringBuffer();
         // An id starting with http is the whole URL; otherwise id 7 on a 240 by 280 panel gives
         // JmImageUrl?id=7&w=240&h=280.
         if (TextUtils.hasPrefix(this.imageId.getBytes(), "http".getBytes())) {
            url.append(this.imageId);
         } else {
            url.append(this.appContext.getAppProperty("JmImageUrl"));
            url.append("?id=");
            url.append(this.imageId);
            url.append("&w=");
            url.append(this.getContentWidth());
            url.append("&h=");
            url.append(this.getContentHeight());
         }

         byte[] data = this.httpClient.fetchBytes(url.toString(), -1);
         y loadedImage = null;
         if (data != null) {
            loadedImage = y.b(data, 0, data.length);
         }

         // Results from a loader disowned by clearScreen or a newer showImage are dropped.
         if (loadedImage != null && this.loaderThread == Thread.currentThread()) {
            // Data is saved under cacheKey only after it decodes. A failed fetch leaves the
            // caption and placeholder in place, and a screen closed meanwhile stays closed.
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
    * These static methods let the countdown Runnable read autoCloseSeconds and closed and call
    * closeScreen.
    */
   static int getAutoCloseSeconds(SingleImageScreen screen) {
      return screen.autoCloseSeconds;
   }

   static boolean isClosed(SingleImageScreen screen) {
      return screen.closed;
   }

   static void forceClose(SingleImageScreen screen) {
      screen.closeScreen();
   }
}
