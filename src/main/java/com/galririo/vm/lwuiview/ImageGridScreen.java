/*
 * Shows a column of entries, each a string or an image, and downloads the images that were not
 * supplied on a background thread. loadImages clears the grid, adds one component per entry in
 * index order (an r holding the string, or an ae holding the image or the placeholder), and starts
 * run when any source is null. run builds a URL for each entry that still has an id, fetches and
 * decodes it, saves the bytes under that entry's cache key, and setThumbnail puts the image into
 * the ae at the same index. The UI thread and the loader share the loading flag and the
 * loaderThread identity, and either can make a download stop.
 */
package com.galririo.vm.lwuiview;

import com.galririo.common.TextUtils;
import com.galririo.http.HttpClient;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.ae;
import com.sun.lwuit.al;
import com.sun.lwuit.layouts.b;
import com.sun.lwuit.y;

import javax.microedition.lcdui.Canvas;

public final class ImageGridScreen extends BaseScreen implements Runnable {
   /**
    * Volatile because run reads it on the loader thread while UI code clears it.
    */
   private volatile boolean loading;
   /**
    * Two thirds of the panel's ap() at construction, 160 for 240; wider images are passed to b
    * with it, and run sends it as w.
    */
   private int maxImageWidth;
   /**
    * A third of the panel's aq() at construction, 100 for 300; each UP or DOWN press moves by this
    * much.
    */
   private int scrollStep;
   private y placeholderImage;
   private HttpClient httpClient;
   private TextUtils byteHelper;
   /**
    * Identifies the current loader; a thread that no longer matches stops and drops its image.
    */
   private volatile Thread loaderThread;
   private int imageCount;
   /**
    * The three arrays are indexed like the panel's children; loadImages nulls imageIds and
    * cacheKeys where a source was given, so run only fetches entries whose source was null.
    */
   private Object[] imageSources;
   private String[] imageIds;
   private String[] cacheKeys;

   public ImageGridScreen(ScriptRunner appContext, y placeholderImage) {
      super(appContext);
      this.p(false);
      this.contentPanel.a(new b(2));
      this.contentPanel.d(true);
      this.ae();
      this.scrollStep = this.contentPanel.aq() / 3;
      this.maxImageWidth = this.contentPanel.ap() * 2 / 3;
      this.placeholderImage = placeholderImage;
      this.httpClient = new HttpClient();
      this.byteHelper = new TextUtils();
      this.loading = false;
   }

   /**
    * With loaderThread null, a running loader fails its identity check, so it neither caches nor
    * shows its image.
    */
   private void clearGrid() {
      this.c(this.headerLabel);
      this.contentPanel.z();
      this.imageSources = null;
      this.imageIds = null;
      this.cacheKeys = null;
      this.loading = false;
      this.loaderThread = null;
   }

   /**
    * Calls b(0), the call UP and DOWN use for their clamped targets, before the base hide
    * handling.
    */
   public final void onHide() {
      this.contentPanel.b(0);
      super.onHide();
   }

   /**
    * count must not exceed the length of any array, and ids and keys are written into, so the
    * caller's arrays change. clearGrid runs first, which disowns a loader from an earlier call.
    */
   public final void loadImages(String title, int count, Object[] sources, String[] ids, String[] keys) {
      this.clearGrid();
      this.updateMenuCommand();
      this.reloadTempCommands();
      this.imageCount = count;
      this.imageSources = sources;
      this.imageIds = ids;
      this.cacheKeys = keys;
      this.setHeaderText(title);

      int index;
      for(index = 0; index < this.imageCount; ++index) {
         com.sun.lwuit.n component;
         // A non-null source that is not a y is cast to String, so any other type throws
         // ClassCastException.
         if (this.imageSources[index] != null && !(this.imageSources[index] instanceof y)) {
            String text = (String)this.imageSources[index];
            com.sun.lwuit.r textArea = new com.sun.lwuit.r();
            textArea.a(false);
            textArea.e(4096);
            textArea.k(this.ap());
            textArea.aS().a((com.sun.lwuit.plaf.c)null);
            textArea.j(false);
            textArea.aS().e(0);
            textArea.f(1);
            textArea.o(2);
            textArea.d(true);
            textArea.b(text);
            component = textArea;
         } else {
            ae imageLabel;
            // A null source shows the placeholder until run replaces it at this index.
            if (this.imageSources[index] == null) {
               imageLabel = new ae(this.placeholderImage);
            } else {
               y image = (y)this.imageSources[index];
               // With maxImageWidth 160, a 300-wide image is replaced by the result of b(160).
               if (image.d() > this.maxImageWidth) {
                  image = image.b(this.maxImageWidth);
               }

               imageLabel = new ae(image);
            }

            imageLabel.f(4);
            imageLabel.aS().a((com.sun.lwuit.plaf.c)null);
            imageLabel.aS().e(0);
            imageLabel.j(false);
            component = imageLabel;
         }

         // Added in index order, so child index equals entry index, which setThumbnail relies on.
         this.contentPanel.b(component);
      }

      // Entries already supplied need no download; any missing one starts the loader.
      boolean hasMissing = false;
      int position = 0;

      while(position < this.imageCount) {
         if (this.imageSources[position] != null) {
            // A null id makes run skip this entry.
            this.imageIds[position] = null;
            this.cacheKeys[position] = null;
            ++position;
         } else {
            hasMissing = true;
            ++position;
         }
      }

      // When every entry was supplied no thread starts and loading stays false.
      if (hasMissing) {
         this.loading = true;
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      }

   }

   /**
    * Only indices whose source was null reach here from run, and those hold an ae, so the cast
    * holds; a null image skips the update but ae still runs on the panel.
    */
   private void setThumbnail(y image, int index) {
      if (image != null) {
         if (image.d() > this.maxImageWidth) {
            image = image.b(this.maxImageWidth);
         }

         ae imageLabel = (ae)this.contentPanel.f(index);
         imageLabel.a(image);
         imageLabel.b(image);
         imageLabel.c(image);
      }

      this.contentPanel.ae();
   }

   public final void run() {
      try {
         // clearGrid, handleCommand and FIRE set loading to false, which stops the loop before
         // the next entry; a loader that a later loadImages replaced stops too, and keeps its image
         // out of the new entries. An exception ends the whole run.
         for(int index = 0; index < this.imageCount && this.loading && this.loaderThread == Thread.currentThread(); ++index) {
            StringBuffer url = new StringBuffer();
            if (this.imageIds[index] != null) {
               // An id starting with http is the whole URL; otherwise id 42 with width 160 and
               // viewport 300 gives JmImageUrl?id=42&w=160&h=300.
               if (TextUtils.hasPrefix(this.imageIds[index].getBytes(), "http".getBytes())) {
                  url.append(this.imageIds[index]);
               } else {
                  url.append(this.appContext.getAppProperty("JmImageUrl"));
                  url.append("?id=");
                  url.append(this.imageIds[index]);
                  url.append('&');
                  url.append("w=");
                  url.append(this.maxImageWidth);
                  url.append("&h=");
                  url.append(this.getViewportHeight());
               }

               byte[] data = this.httpClient.fetchBytes(url.toString(), -1);
               y image = null;
               if (data != null) {
                  image = y.b(data, 0, data.length);
               }

               // Checked again after the fetch, so an image from a loader disowned during the
               // download is neither cached nor shown.
               if (image != null && this.loaderThread == Thread.currentThread()) {
                  this.appContext.saveRecord(this.cacheKeys[index], data);
                  this.setThumbnail(image, index);
               }
            }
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
    * Stops the loader for any command and returns true, so BaseScreen's dispatch goes on.
    */
   public final boolean handleCommand(al command) {
      this.loading = false;
      return true;
   }

   public final void a(int keyCode) {
      int gameAction = com.sun.lwuit.i.a().e(keyCode);
      if (gameAction == Canvas.UP) {
         int scrollY = this.contentPanel.aJ();
         // At the top UP does nothing; from 70 with step 100 the target is 0.
         if (Math.abs(scrollY) > 0) {
            int target = Math.max(scrollY - this.scrollStep, 0);
            this.contentPanel.b(target);
         }

      } else if (gameAction == Canvas.DOWN) {
         int scrollY = this.contentPanel.aJ();
         int totalHeight = this.getScrollMax();
         int visibleHeight = this.getViewportHeight();
         // DOWN acts only while content remains below the viewport: at 600 of 900 with 300 visible
         // the difference is 0.
         if (totalHeight - scrollY - visibleHeight > 0) {
            // Clamped to getScrollMax() minus getViewportHeight(). With 900 and 300, moving from
            // 550 stops at 600 rather than 650.
            int target = Math.min(scrollY + this.scrollStep, this.getScrollMax() - this.getViewportHeight());
            this.contentPanel.b(target);
         }

      } else if (gameAction == Canvas.FIRE) {
         // Stops the loader, then takes the exit command's closing steps without going through
         // handleCommand.
         this.loading = false;
         this.animateOut();
         this.appContext.setPrefixedValue(null, null, null);
      } else {
         super.a(keyCode);
      }
   }

   private int getScrollMax() {
      return this.contentPanel.av();
   }

   private int getViewportHeight() {
      return this.contentPanel.aq();
   }
}
