/*
 * Stand-in player for the Manager stand-in: the camera (a preview that never draws, a snapshot
 * read from the file the system property camera.picture names, and an autofocus that has nothing
 * to move) or the tone device (which ends as soon as it starts). Listeners are told
 * synchronously.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;

final class StandInPlayer implements Player {

    private final boolean camera;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;

    StandInPlayer(boolean camera) {
        this.camera = camera;
    }

    private void tell(String event) {
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, null);
        }
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public void realize() {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        tell(PlayerListener.STARTED);
        if (!camera) {
            state = PREFETCHED;
            tell(PlayerListener.END_OF_MEDIA);
        }
    }

    public void stop() {
        check();
        if (state == STARTED) {
            state = PREFETCHED;
            tell(PlayerListener.STOPPED);
        }
    }

    public void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            tell(PlayerListener.CLOSED);
        }
    }

    /**
     * Ignores the time asked for and returns 0, unlike the MMAPI Player, which moves the media
     * time and returns the time actually set.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return camera ? "video/x-camera" : "audio/x-tone-seq";
    }

    /**
     * Ignores the count, where the MMAPI Player sets the number of plays and rejects zero with
     * IllegalArgumentException.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { getControl(camera ? "VideoControl" : "ToneControl") };
    }

    /**
     * No state check here, unlike the MMAPI Player, which throws IllegalStateException while the
     * player is unrealized or closed.
     */
    public Control getControl(String type) {
        if (camera && type.endsWith("VideoControl")) {
            return new Video();
        }
        if (camera && type.endsWith("FocusControl")) {
            return new FocusControl() {
                public int setFocus(int distance) {
                    return distance;
                }

                public boolean isAutoFocusSupported() {
                    return true;
                }
            };
        }
        if (!camera && type.endsWith("ToneControl")) {
            return new ToneControl() {
                // The sequence is neither checked nor stored, unlike MMAPI, which rejects a
                // malformed sequence with IllegalArgumentException.
                public void setSequence(byte[] sequence) {
                }
            };
        }
        return null;
    }

    private final class Video implements VideoControl {

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public int getDisplayWidth() {
            return 0;
        }

        public int getDisplayHeight() {
            return 0;
        }

        public void setVisible(boolean visible) {
        }

        public void setDisplayFullScreen(boolean fullScreen) {
        }

        /**
         * The bytes of the picture file, whatever the type asked for.
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            String path = System.getProperty("camera.picture");
            if (path == null) {
                throw new MediaException("camera.picture names no picture");
            }
            try {
                InputStream in = new FileInputStream(path);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }
    }
}
