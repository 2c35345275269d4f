/*
 * Fetches a position over HTTP on a background thread and passes it to a ScriptRunner as latitude
 * and longitude, or reports failure with the caller's error code. start() launches run(), which
 * sends the request through the supplied HttpClient, parses the response and calls setCoordinates.
 * The finally block clears the running flag so start() accepts another launch.
 */
package com.galririo.location;

import com.galririo.common.MessageBundle;
import com.galririo.common.TextUtils;
import com.galririo.http.HttpClient;
import com.galririo.ui.ScriptRunner;

import java.util.Vector;

public final class HttpLocationLoader implements Runnable {
  private ScriptRunner callback = null;
  private HttpClient httpClient = null;
  private Thread thread = null;
  private boolean running = false;

  private String url = null;
  private String locationName = null;
  private String locationCode = null;
  private int errorCode = -1;

  public HttpLocationLoader(ScriptRunner caller, 
      HttpClient client, String locUrl, String name, String code, int errCode) {
    callback = caller;
    url = locUrl;
    locationName = name;
    locationCode = code;
    errorCode = errCode;
    httpClient = client;
  }

  public void run() {
    try {
      // Pass the JmAppId key along with the request
      Vector headerKeys = new Vector();
      headerKeys.addElement("JmAppId");

      byte[] data = httpClient.sendWithParams(url, 
          null, true, headerKeys);

      String response = new String(data);

      // The body must hold two semicolon-separated name:value fields, longitude first and latitude
      // second; e.g. "lng:12.5;lat:41.9" gives lng 12.5 and lat 41.9. A missing field or colon, or
      // a value that is not a number, throws and lands in the catch below.
      Vector parts = TextUtils.split(response, ";");
      String location = (String) parts.elementAt(0);
      Vector values = TextUtils.split(location, ":");
      Double lng = new Double(Double.parseDouble(((String) values.elementAt(1)).trim()));
      
      location = (String) parts.elementAt(1);
      values = TextUtils.split(location, ":");
      Double lat = new Double(Double.parseDouble(((String) values.elementAt(1)).trim()));
      
      callback.setCoordinates(locationName, locationCode, lat, lng);
    } catch (Exception ex) {
      if (callback != null) {
        callback.showErrorAndContinue(MessageBundle.getMessage(303) + " (" + ex.getMessage() + ")", errorCode);
      }
    } finally {
      running = false;
    }
  }

  public boolean start() {
    if (thread != null && running) return false;
    
    running = true;
    thread = new Thread(this);
    thread.start();
    
    return true;
  }
}
