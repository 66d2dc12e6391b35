package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Full on the licence opens the licence URL with the device key and ends the app.
 */
public class LicenceFullTest {

    @Test
    public void fullOpensTheLicenceUrl() throws Exception {
        Phone.start(null);
        Phone.waitFor(LicenceForm.class);
        Phone.command("Full licence");
        assertEquals(AppResources.licenceUrl + Phone.screen().getDeviceKey(), Phone.lastOpened());
        assertTrue(Phone.ended());
    }
}
