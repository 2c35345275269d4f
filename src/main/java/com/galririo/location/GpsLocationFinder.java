/*
 * Obtains one position fix on a background thread and hands the latitude and longitude to a
 * ScriptRunner, or reports an error to it with the caller-supplied error code. start() launches a
 * thread on run(), which calls fetchLocation() to query a LocationProvider chosen by a 500-metre
 * horizontal accuracy criterion. fetchLocation stores either the coordinates or an error text in
 * fields, and run() reads them to choose between setCoordinates and showErrorAndContinue. start()
 * sets the running flag and run() clears it in its finally block, which decides whether another
 * launch is accepted.
 */
package com.galririo.location;

import com.galririo.common.MessageBundle;
import com.galririo.ui.ScriptRunner;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

public final class GpsLocationFinder implements Runnable  {
  private LocationProvider provider = null;
  private ScriptRunner callback = null;
  private String errorMessage = null;

  private Criteria criteria = null;
  private String resultName = null;
  private String resultCode = null;
  /**
   * Passed unchanged to showErrorAndContinue on every failure path.
   */
  private int errorCode = -1;

  private Thread thread = null;
  private boolean running = false;

  private Double longitude = null;
  private Double latitude = null;

  public GpsLocationFinder(ScriptRunner caller, String name, String code, int errCode) {
    callback = caller;

    criteria = new Criteria();
    criteria.setHorizontalAccuracy(500);

    resultName = name;
    resultCode = code;

    errorCode = errCode;
  }

  public void run() {
    try {
      Thread.sleep(10);

      if (fetchLocation()) {
        if (callback == null) return;

        if (longitude == null || latitude == null) {
          errorMessage = "Location not found.";
          callback.showErrorAndContinue(errorMessage, errorCode);
        }

        callback.setCoordinates(resultName, resultCode, latitude, longitude);
      } else {
        if (callback == null) return;
        
        callback.showErrorAndContinue(errorMessage, errorCode);
      }
    } catch (Exception ex) {
      if (callback != null) {
        // Any other exception, runtime ones included, is reported as message 303 with the
        // exception text in parentheses.
        callback.showErrorAndContinue(MessageBundle.getMessage(303) + " (" + ex.getMessage() + ")", errorCode);
      }
    } finally {
      // Cleared on every exit so a later start() is not refused.
      running = false;
    }
  }

  public boolean start() {
    // A second call is refused only while the previous thread is still marked running; true means
    // a new thread was started.
    if (thread != null && running) return false;
    
    running = true;
    thread = new Thread(this);
    thread.start();
    
    return true;
  }

  public void stop() {
    if (thread != null && thread.isAlive()) {
      running = false;
      thread.interrupt();
    }
  }

  /**
   * Returns false with errorMessage set when the provider fails or times out, or when a fix has
   * no qualified coordinates.
   */
  private boolean fetchLocation() {
    Location loc = null;
    try {
      provider = LocationProvider.getInstance(criteria);
      // Blocks up to 60 seconds; a timeout arrives as a LocationException, and its message becomes
      // the error text.
      loc = provider.getLocation(60);
      Coordinates coords = loc.getQualifiedCoordinates();
      if (coords == null) {
        errorMessage = "Location not found.";
        return false;
      }

      longitude = new Double(coords.getLongitude());
      latitude = new Double(coords.getLatitude());
    } catch (LocationException e) {
      errorMessage = e.getMessage();
      return false;
    } catch (InterruptedException e) {
      errorMessage = e.getMessage();
      return false;
    }

    return true;
  }
}
