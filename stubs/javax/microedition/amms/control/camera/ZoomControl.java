/* Stand-in for the JSR-234 ZoomControl, which MicroEmulator lacks: the members CameraControls calls. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface ZoomControl extends Control {

    int getMaxOpticalZoom();

    int setOpticalZoom(int level);

    int getMaxDigitalZoom();

    int setDigitalZoom(int level);
}
