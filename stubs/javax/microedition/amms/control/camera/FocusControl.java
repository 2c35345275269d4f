/* Stand-in for the JSR-234 FocusControl, which MicroEmulator lacks: the members CameraControls calls. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FocusControl extends Control {

    int AUTO = -1000;

    int AUTO_LOCK = -1005;

    boolean isMacroSupported();

    boolean getMacro();

    void setMacro(boolean enable) throws MediaException;

    boolean isAutoFocusSupported();

    int setFocus(int distance) throws MediaException;
}
