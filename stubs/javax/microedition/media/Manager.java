/*
 * Stand-in for MicroEmulator's Manager, whose createPlayer(String) gives null for every locator.
 * It stands before the emulator's jar on the class path. "capture://..." gives the camera: a
 * player whose VideoControl snapshot is the picture file named by the system property
 * camera.picture, read afresh at each snapshot, with a FocusControl that has nothing to move.
 * "device://tone" gives a tone player that plays nothing and tells its listeners that it ended.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            return new StandInPlayer(true);
        }
        if (locator.equals("device://tone")) {
            return new StandInPlayer(false);
        }
        throw new MediaException("no player for " + locator);
    }
}
