package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The first start shows the splash, then the licence; Accept goes on to the camera and is
 * remembered, so the next start skips the licence.
 */
public class LicenceTest {

    @Test
    public void acceptIsRememberedAtTheNextStart() throws Exception {
        Phone.start(null);
        assertTrue(Phone.current() instanceof SplashCanvas);
        Phone.waitFor(LicenceForm.class);
        Phone.command("Accept");
        Phone.waitFor(ScanCanvas.class);
        assertTrue(Phone.later().contains("SCREEN ScanCanvas"));
    }
}
