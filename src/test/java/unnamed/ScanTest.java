/*
 * The methods share one app start and run in name order, each leaving the camera screen or a held
 * result for the next. d leaves demo-41 as the current result, which e then opens with Go, and e
 * must come last because Go ends the MIDlet. The history count is checked by a second start in its
 * own JVM on the same home.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;

/**
 * Snapshots of each symbology on the camera screen, and what the user can do with the result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScanTest {

    /**
     * The 16 bytes of demo-41, drawn as a dot code in d and expected as hex in the URL of e.
     */
    static final byte[] CODE = KeyCodec.decodeKey("demo", "41");

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAccepted(null);
    }

    @Test
    public void a_qrTextKindChoosesTheMenu() throws Exception {
        Phone.snap(Pictures.code(BarcodeFormat.QR_CODE, "http://example.com/a", 160));
        assertEquals("http://example.com/a", Phone.screen().getMessage());
        // A URL gives Go; plain words, a few lines on, do not.
        assertTrue(Phone.commands().contains("Go"));
        Phone.command("Camera");
        Phone.snap(Pictures.code(BarcodeFormat.QR_CODE, "Just some words", 160));
        assertEquals("Just some words", Phone.screen().getMessage());
        assertFalse(Phone.commands().contains("Go"));
        Phone.command("Camera");
    }

    @Test
    public void b_dataMatrixNumberAndGs1() throws Exception {
        Phone.snap(Pictures.code(BarcodeFormat.DATA_MATRIX, "0123456789", 120));
        assertEquals("0123456789", Phone.screen().getMessage());
        assertTrue(Phone.commands().contains("Go"));
        Phone.command("Camera");
        Phone.snap(Pictures.code(BarcodeFormat.DATA_MATRIX, "0109501101530003\u001d10AB12", 120, EncodeHintType.GS1_FORMAT,
                EncodeHintType.DATA_MATRIX_COMPACT));
        assertEquals("(01)09501101530003(10)AB12", Phone.screen().getMessage());
        assertTrue(Phone.commands().contains("Go"));
        Phone.command("Camera");
    }

    @Test
    public void c_nothingFoundThenCameraAgain() throws Exception {
        Phone.snap(Pictures.blank());
        assertNull(Phone.screen().getMessage());
        // With no code found, the message is null and Camera leads the menu; after it, the camera
        // is live again once Snapshot comes back.
        assertEquals("Camera", Phone.commands().get(0));
        assertFalse(Phone.commands().contains("Go"));
        Phone.command("Camera");
        Phone.waitForCommand("Snapshot");
    }

    @Test
    public void d_dotCodeSavedAsBookmarkNotOnCancel() throws Exception {
        Phone.snap(Pictures.dotCode(CODE, 200));
        assertEquals("demo-41", Phone.screen().getMessage());
        int bookmarks = Phone.screen().getStore().getBookmarks().size();
        Phone.command("Save");
        Phone.waitFor(InputForm.class);
        Phone.command("Cancel");
        // Cancel on the name form adds nothing; the second Save with a name appends one bookmark
        // at the end of the list.
        assertEquals(bookmarks, Phone.screen().getStore().getBookmarks().size());
        Phone.snap(Pictures.dotCode(CODE, 200));
        Phone.command("Save");
        InputForm form = (InputForm) Phone.waitFor(InputForm.class);
        Phone.onEventThread(() -> form.setString("My code"));
        Phone.command("Save");
        List bookmarksNow = Phone.screen().getStore().getBookmarks();
        assertEquals(bookmarks + 1, bookmarksNow.size());
        assertEquals("My code", ((Bookmark) bookmarksNow.get(bookmarks)).getName());
        Phone.waitFor(ScanCanvas.class);
        // Save on the same result once more finds it already bookmarked.
        Phone.command("Save");
        assertTrue(Phone.current() instanceof javax.microedition.lcdui.Alert);
        assertEquals("This code is already a bookmark", ((javax.microedition.lcdui.Alert) Phone.current()).getString());
    }

    @Test
    public void e_goOpensTheCodeKeepsItInHistoryAndEnds() throws Exception {
        Phone.waitFor(ScanCanvas.class);
        Phone.command("Go");
        assertTrue(Phone.lastOpened().contains("?c=" + ResultUrlBuilder.toHex(CODE) + "&m=0&"));
        assertTrue(Phone.ended());
        // HISTORY 1 from the next start shows that the code opened here was kept across starts.
        assertTrue(Phone.later().contains("HISTORY 1"));
    }
}
