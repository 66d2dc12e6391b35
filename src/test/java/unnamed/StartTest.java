package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLicenceThenCamera() throws Exception {
        Phone.start(null);
        assertTrue(Phone.current() instanceof SplashCanvas);
        Phone.waitFor(LicenceForm.class);
        Phone.command("Accept");
        Phone.waitFor(ScanCanvas.class);
        System.out.println(Phone.commands());
    }
}
