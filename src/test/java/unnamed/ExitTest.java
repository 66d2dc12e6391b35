/*
 * Starts the app with the licence accepted, then checks by reflection that Exit clears the static
 * singletons for the camera, the scan store and the content fetcher, and ends the app.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Exit releases the camera and the stores and ends the app.
 */
public class ExitTest {

    /**
     * Reads a static field, hence the null receiver; setAccessible opens private fields too.
     */
    static Object field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void exitReleasesCameraAndStores() throws Exception {
        Phone.startAccepted(null);
        assertNotNull(field(SnapshotCamera.class, "instance"));
        Phone.command("Exit");
        assertNull(field(SnapshotCamera.class, "instance"));
        assertNull(field(ScanStore.class, "instance"));
        assertNull(field(ContentFetcher.class, "instance"));
        assertTrue(Phone.ended());
    }
}
