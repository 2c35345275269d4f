/*
 * Stand-in for the JSR-135 VideoControl, which microemu-midp lacks: only the members the
 * project and the LWUIT stand-in call.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    byte[] getSnapshot(String imageType) throws MediaException;

}
