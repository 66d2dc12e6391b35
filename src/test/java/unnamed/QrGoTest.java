package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;

/**
 * Go on a web address read from a QR code opens that address and ends the app.
 */
public class QrGoTest {

    @Test
    public void goOpensTheAddress() throws Exception {
        Phone.startAccepted(null);
        Phone.snap(Pictures.code(BarcodeFormat.QR_CODE, "www.example.com/x", 160));
        Phone.command("Go");
        assertEquals("http://www.example.com/x", Phone.lastOpened());
        assertTrue(Phone.ended());
    }
}
