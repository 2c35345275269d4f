package com.galririo.common;

/**
 * Probes out certain classes to deterime if certain features are supported on
 * the platform
 */
public final class FeatureProbe {
    /**
     * A feature code counts as supported only if its class can be loaded; unknown codes always
     * return false.
     */
    public static boolean isSupported(String feature) {
        String clasz = null;
        if ("234".equals(feature)) {
            clasz ="javax.microedition.amms.control.camera.CameraControl";
        }
        else if ("135".equals(feature)) {
            clasz ="javax.microedition.media.Control";
        }
        else if ("120".equals(feature)) {
            clasz ="javax.wireless.messaging.MessageConnection";
        }
        else if ("75".equals(feature)) {
            clasz ="javax.microedition.io.file.FileConnection";
        }
        else if ("179".equals(feature)) {
            clasz ="javax.microedition.location.Location";
        }
        if (clasz != null) {
            try {
                Class.forName(clasz);
                return true;
            }
            catch (ClassNotFoundException ex) {
            } catch (NoClassDefFoundError ex) {}
        }
        return false;
    }
}
