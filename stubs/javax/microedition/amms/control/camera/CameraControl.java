/* Stand-in for the JSR-234 CameraControl, which MicroEmulator lacks; FeatureProbe looks it up by name. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface CameraControl extends Control {
}
