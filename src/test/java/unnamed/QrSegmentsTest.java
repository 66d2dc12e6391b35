/*
 * Each case encodes text as a QR picture and snaps it within one shared app start. It then
 * compares the raw bytes the app decoded, read from its private scanData field, with the text in
 * the charset Pictures chose.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;

/**
 * QR data segments (ISO/IEC 18004 7.4): alphanumeric, Kanji, ECI, and a version with version
 * information and six alignment patterns.
 */
public class QrSegmentsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAccepted(null);
    }

    static byte[] scan(String text, int size) throws Exception {
        Phone.snap(Pictures.code(BarcodeFormat.QR_CODE, text, size));
        java.lang.reflect.Field f = Phone.screen().getClass().getDeclaredField("scanData");
        f.setAccessible(true);
        // The field is read while the result menu is still shown; Camera then returns to the
        // camera screen for the next scan.
        byte[] data = (byte[]) f.get(Phone.screen());
        Phone.command("Camera");
        return data;
    }

    @Test
    public void segments() throws Exception {
        assertEquals("HELLO WORLD 42", new String(scan("HELLO WORLD 42", 160)));
        assertEquals("\u70b9\u8317", new String(scan("\u70b9\u8317", 160), Charset.forName("Shift_JIS")));
        assertEquals("caf\u00e9 \u2713", new String(scan("caf\u00e9 \u2713", 160), "UTF-8"));
        StringBuffer text = new StringBuffer();
        // Twelve 14-character repeats give 168 characters, the first length past 160.
        while (text.length() < 160) {
            text.append("version seven ");
        }
        assertEquals(text.toString(), new String(scan(text.toString(), 230)));
    }
}
