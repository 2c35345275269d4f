/* Stand-in for the JSR-234 ExposureControl, which MicroEmulator lacks: the members CameraControls calls. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface ExposureControl extends Control {

    int[] getSupportedISOs();

    void setISO(int iso) throws MediaException;

    String[] getSupportedLightMeterings();

    void setLightMetering(String metering);
}
