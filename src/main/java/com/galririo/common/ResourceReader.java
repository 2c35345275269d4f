package com.galririo.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class ResourceReader {

   /**
    * Returns the whole resource, or null when it is missing or reading fails; failures are logged.
    * The stream is closed in every case.
    */
   public static byte[] readResource(MIDlet app, String resName) {
      InputStream is = null;
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         is = app.getClass().getResourceAsStream(resName);
         if (is == null) return null;

         byte[] buffer = new byte[255];
         int read = -1;
         // Stops at end of stream (-1) and also on a zero-length read.
         while ((read = is.read(buffer)) > 0) {
            bos.write(buffer, 0, read);
         }
         bos.close();

         return bos.toByteArray();

      } catch (Exception e) {
         com.sun.lwuit.util.e.a("Failed to read resource " + resName + ": " + e.toString());
         return null;
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (Exception e2) {
            }
         }
      }
   }

}
