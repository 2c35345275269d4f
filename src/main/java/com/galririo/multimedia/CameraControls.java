package com.galririo.multimedia;

import com.galririo.common.FeatureProbe;

import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

/**
 * Camera special controls utility.
 */
public final class CameraControls {

    /**
     * Tells the feature availability.
     * @return <tt>true</tt> if the feature is available, <tt>false</tt> - otherwise.
     */
    public static boolean isAvailable() {
        return FeatureProbe.isSupported("234");
    }

    /**
     * Static utility with no instances.
     */
    private CameraControls() {
        // prohibited
    }

    /**
     * Configure camera focus.
     * @param player controllable object.
     */
    public static void configureFocus(final Controllable player) {
        // Returns without changes when the player exposes no focus control.
        FocusControl fc = (FocusControl) player.getControl("javax.microedition.amms.control."
                        + "camera.FocusControl");
        if (fc == null) {
            return;
        }
        // A MediaException at any step silently skips the remaining focus steps. Steps already
        // applied stay in effect.
        try {
            // Macro mode is switched on only when supported and not already on.
            if (fc.isMacroSupported() && !fc.getMacro()) {
                fc.setMacro(true);
            }
            if (fc.isAutoFocusSupported()) {
                // The two setFocus calls are separated by a 750 ms pause. An interrupt only
                // shortens the pause, and the second call still runs.
                fc.setFocus(-1000);
                try {
                    Thread.sleep(750);
                } catch (InterruptedException ex) {
                }
                fc.setFocus(-1005);
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Configure camera zoom controls.
     * @param player controllable object.
     */
    public static void configureZoom(final Controllable player) {
        ZoomControl zc = (ZoomControl) player.getControl("javax.microedition.amms.control."
                        + "camera.ZoomControl");
        if (zc == null) {
            return;
        }
        // Optical zoom is preferred, and digital zoom is tried only when optical cannot exceed
        // 100. Both are capped at 200. Example: max optical 400 sets 200; max optical 100 with max
        // digital 150 sets 150.
        int maxOpticalZoom = zc.getMaxOpticalZoom();
        if (maxOpticalZoom > 100) {
            zc.setOpticalZoom(maxOpticalZoom > 200 ? 200 : maxOpticalZoom);
            return;
        }
        int maxDigitalZoom = zc.getMaxDigitalZoom();
        if (maxDigitalZoom > 100) {
            zc.setDigitalZoom(maxDigitalZoom > 200 ? 200 : maxDigitalZoom);
            return;
        }
    }

    /**
     * Configure camera exposure controls
     * @param player controllable object.
     */
    public static void configureExposure(final Controllable player) {
        ExposureControl ec = (ExposureControl) player.getControl("javax.microedition.amms."
                        + "control.camera.ExposureControl");
        if (ec == null) {
            return;
        }
        int[] isoCodes = ec.getSupportedISOs();
        if (isoCodes != null && isoCodes.length > 0) {
            // Picks the highest reported ISO; for {100, 400, 200} it sets 400. A failing setISO is
            // ignored and light metering is still tried.
            int maxIso = Integer.MIN_VALUE;
            for (int i = 0; i < isoCodes.length; ++i) {
                if (isoCodes[i] > maxIso) {
                    maxIso = isoCodes[i];
                }
            }
            try {
                ec.setISO(maxIso);
            } catch (MediaException ex) {
            }
        }
        String[] tmp;
        // Metering is changed only when the device lists center-weighted, and the scan stops at
        // the first match.
        if ((tmp = ec.getSupportedLightMeterings()) != null) {
            for (int i = 0; i < tmp.length; ++i) {
                if ("center-weighted".equals(tmp[i])) {
                    ec.setLightMetering("center-weighted");
                    return;
                }
            }
        }
    }

}
