/*
 * Reports whether a feature, given as a numeric code string, is available by loading the one
 * platform class mapped to that code; an unknown code returns false without any probe.
 */
package com.galririo.common;

/**
 * Probes out certain classes to deterime if certain features are supported on
 * the platform
 */
public final class FeatureProbe {
    public static boolean isSupported(String feature) {
        String className = null;
        if ("234".equals(feature)) {
            className ="javax.microedition.amms.control.camera.CameraControl";
        }
        else if ("135".equals(feature)) {
            className ="javax.microedition.media.Control";
        }
        else if ("120".equals(feature)) {
            className ="javax.wireless.messaging.MessageConnection";
        }
        else if ("75".equals(feature)) {
            className ="javax.microedition.io.file.FileConnection";
        }
        else if ("179".equals(feature)) {
            className ="javax.microedition.location.Location";
        }
        if (className != null) {
            try {
                // Loading the class is the whole test; if ClassNotFoundException or
                // NoClassDefFoundError is thrown, control falls through to return false.
                Class.forName(className);
                return true;
            }
            catch (ClassNotFoundException ex) {
            } catch (NoClassDefFoundError ex) {}
        }
        return false;
    }
}
