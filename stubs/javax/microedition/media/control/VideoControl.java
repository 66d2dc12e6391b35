/*
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator does not have: only the members
 * the app calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayWidth();

    int getDisplayHeight();

    void setVisible(boolean visible);

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
