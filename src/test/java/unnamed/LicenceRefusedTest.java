package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Cancel on the licence ends the app, and the next start asks again.
 */
public class LicenceRefusedTest {

    @Test
    public void cancelEndsTheApp() throws Exception {
        Phone.start(null);
        Phone.waitFor(LicenceForm.class);
        Phone.command("Cancel");
        assertTrue(Phone.ended());
        assertTrue(Phone.later().contains("SCREEN LicenceForm"));
    }
}
