package com.galririo.common;

import com.MobileApplication;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds service URLs and binaries copied from the application's config and binary stores.
 */
public final class ServerConfig {

   /* MobileApplication that holds all necessary phone configurations*/
   private MobileApplication app;
   /* Hashtable to store all server urls and config settings*/
   private Hashtable settings;
   /* Hashtable to store all phone binaries*/
   private Hashtable binaryCache;

   /**
    * This constructor is used to configure all the necessary settings from the phone's metadata.
    * @param app MobileApplication used to configure the phone.
    */
   public ServerConfig(MobileApplication app) {
      this.app = app;
      
      // initialize servers

      this.settings = new Hashtable();
      this.binaryCache = new Hashtable();

      // Endpoint paths are appended with no separator, so JmServiceUrl must already end in one;
      // "/svc/" gives "/svc/sync".
      String url = this.app.getConfigStore().getStringByKey("JmServiceUrl");
      this.settings.put("JmLoadConfsUrl", url + "loadClientSettings");
      this.settings.put("JmImageUrl", url + "image");
      this.settings.put("JmReceiveUrl", url + "receive");
      this.settings.put("JmLocationUrl", url + "location");
      this.settings.put("JmResponseUrl", url + "sync");
      this.settings.put("JmUploadFileUrl", url + "upload/file");
      this.settings.put("JmDownloadMidletUrl", url + "download/");
   }

   /**
    * Copies each config entry into settings by name, replacing any derived URL with the same name, and
    * each binary into binaryCache by name. Nothing is cleared first, so entries removed from the
    * stores stay. new String uses the default charset.
    */
   public final void reload() {
      Enumeration enm = this.app.getConfigStore().getAllStrings().keys();
      while (enm.hasMoreElements()) {
         int id = ((Integer) enm.nextElement()).intValue();
         String name = this.app.getConfigStore().getString(id);
         String val = new String(this.app.getConfigStore().getBytes(id));
         this.settings.put(name, val);
      }

      enm = this.app.getBinaryStore().getAllStrings().keys();
      while (enm.hasMoreElements()) {
         int id = ((Integer) enm.nextElement()).intValue();
         String name = this.app.getBinaryStore().getString(id);
         byte[] val = this.app.getBinaryStore().getBytes(id);
         this.binaryCache.put(name, val);
      }
   }

    /**
     * A non-negative id is looked up by its decimal form, so binaries must be stored under names
     * like "12". A negative id returns bytes derived from JmSoftwareId, which only reload() can
     * add to settings; before that the result is null.
     */
    public final byte[] getBinary(int id) {
        byte[] b = null;
        if (this.binaryCache == null) {
            return null;
        } else {
            if (id >= 0) {
                String strID = Integer.toString(id);
                if (!this.binaryCache.containsKey(strID)) {
                    return null;
                }
                b = (byte[]) this.binaryCache.get(strID);
            } else {
                String softID = getSetting("JmSoftwareId");
                if (softID == null) {
                    return null;
                }
                b = deriveEncryptedKey(softID);
            }
        }
        
        return b;
    }

   public final String getSetting(String name) {
      if (this.settings == null) return null;
      if (!this.settings.containsKey(name)) return null;
      return (String) this.settings.get(name);
   }

   /**
    * Counts binaries only, not URLs.
    */
   public final int size() {
      if (this.binaryCache == null) return 0;
      return this.binaryCache.size();
   }

   private static byte[] deriveEncryptedKey(String softID) {
       return CipherUtil.deriveKey("jm_" + softID + "_encrypt");
   }
}
