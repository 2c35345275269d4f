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
        FocusControl focusControl = (FocusControl) player.getControl("javax.microedition.amms.control."
                        + "camera.FocusControl");
        if (focusControl == null) {
            return;
        }
        // A MediaException at any step silently skips the remaining focus steps. Steps already
        // applied stay in effect.
        try {
            // Macro mode is switched on only when supported and not already on.
            if (focusControl.isMacroSupported() && !focusControl.getMacro()) {
                focusControl.setMacro(true);
            }
            if (focusControl.isAutoFocusSupported()) {
                // The two setFocus calls are separated by a 750 ms pause. An interrupt only
                // shortens the pause, and the second call still runs.
                focusControl.setFocus(FocusControl.AUTO);
                try {
                    Thread.sleep(750);
                } catch (InterruptedException ex) {
                }
                focusControl.setFocus(FocusControl.AUTO_LOCK);
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Configure camera zoom controls.
     * @param player controllable object.
     */
    public static void configureZoom(final Controllable player) {
        ZoomControl zoomControl = (ZoomControl) player.getControl("javax.microedition.amms.control."
                        + "camera.ZoomControl");
        if (zoomControl == null) {
            return;
        }
        // Optical zoom is preferred, and digital zoom is tried only when optical cannot exceed
        // 100. Both are capped at 200. Example: max optical 400 sets 200; max optical 100 with max
        // digital 150 sets 150.
        int maxOpticalZoom = zoomControl.getMaxOpticalZoom();
        if (maxOpticalZoom > 100) {
            zoomControl.setOpticalZoom(maxOpticalZoom > 200 ? 200 : maxOpticalZoom);
            return;
        }
        int maxDigitalZoom = zoomControl.getMaxDigitalZoom();
        if (maxDigitalZoom > 100) {
            zoomControl.setDigitalZoom(maxDigitalZoom > 200 ? 200 : maxDigitalZoom);
            return;
        }
    }

    /**
     * Configure camera exposure controls
     * @param player controllable object.
     */
    public static void configureExposure(final Controllable player) {
        ExposureControl exposureControl = (ExposureControl) player.getControl("javax.microedition.amms."
                        + "control.camera.ExposureControl");
        if (exposureControl == null) {
            return;
        }
        int[] isoCodes = exposureControl.getSupportedISOs();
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
                exposureControl.setISO(maxIso);
            } catch (MediaException ex) {
            }
        }
        // Metering is changed only when the device lists center-weighted, and the scan stops at
        // the first match.
        String[] lightMeterings = exposureControl.getSupportedLightMeterings();
        if (lightMeterings != null) {
            for (int i = 0; i < lightMeterings.length; ++i) {
                if ("center-weighted".equals(lightMeterings[i])) {
                    exposureControl.setLightMetering("center-weighted");
                    return;
                }
            }
        }
    }

}
