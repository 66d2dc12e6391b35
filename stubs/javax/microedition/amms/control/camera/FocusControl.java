/*
 * Stand-in for the JSR-234 FocusControl, which MicroEmulator does not have: only the members the
 * app calls.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FocusControl extends Control {

    int setFocus(int distance) throws MediaException;

    boolean isAutoFocusSupported();
}
