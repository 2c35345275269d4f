package com.galririo.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class LanguageBundle {

   private String resourcePath;
   Hashtable strings = new Hashtable();

   /**
    * Loads "/locality.lang" when local is true, otherwise "/default.lang". If the file is missing,
    * the table stays empty and translate returns labels unchanged.
    */
   public LanguageBundle(boolean local) {
      this.resourcePath = local ? "/locality.lang" : "/default.lang";
      InputStream is = getClass().getResourceAsStream(this.resourcePath);
      if (is != null)
         parseLines(new InputStreamReader(is));
   }

   /**
    * Reads key=value lines. Every '=' is dropped, so a value cannot contain one. A last line with
    * no '\n' is never stored. trim removes a trailing '\r', and a later duplicate key wins.
    */
   private void parseLines(InputStreamReader reader) {
      try {
         StringBuffer keyBuff = new StringBuffer();
         StringBuffer valBuff = new StringBuffer();
         boolean inValue = false;
         while (true) {
            int r = reader.read();
            if (r == -1) break;
            if ((char) r != '\n') {
               if ((char) r == '=') {
                  inValue = true;
               } else {
                  if (!inValue)
                     keyBuff.append((char) r);
                  else
                     valBuff.append((char) r);
               }
            } else {
               this.strings.put(keyBuff.toString().trim(), valBuff.toString().trim());
               inValue = false;
               keyBuff = new StringBuffer();
               valBuff = new StringBuffer();
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            reader.close();
         } catch (IOException e) {}
      }
   }

   public final String translate(String label) {
      String text = (String) this.strings.get(label);
      if (text != null) return text;
      return label + "";
   }
}
