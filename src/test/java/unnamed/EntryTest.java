package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A code entered by hand (keyword and number) is drawn as it is typed, and Save, Scan and Go act
 * on it as on a scanned code; an empty keyword offers none of them.
 */
public class EntryTest {

    @Test
    public void typeSaveScanAndGo() throws Exception {
        Phone.startAccepted(null);
        Phone.settings("Application mode", 1);
        Phone.waitForCommand("Snapshot");
        Phone.command("Enter code");
        CodeEntryForm form = (CodeEntryForm) Phone.waitFor(CodeEntryForm.class);
        assertEquals("demo", CodeEntryForm.getCodeField(form).getString());
        Phone.type(CodeEntryForm.getCodeField(form), "");
        Thread.sleep(1500);
        assertFalse(Phone.commands().contains("Go"));
        Image empty = CodeEntryForm.getImageItem(form).getImage();

        Phone.type(CodeEntryForm.getCodeField(form), "demo");
        Phone.type(CodeEntryForm.getNumericField(form), "81");
        Thread.sleep(1500);
        Phone.waitForCommand("Go");
        assertNotSame(empty, CodeEntryForm.getImageItem(form).getImage());
        byte[] code = KeyCodec.decodeKey("demo", "81");
        assertArrayEquals(code, form.getBarcodeData());

        Phone.command("Save");
        Phone.waitFor(InputForm.class);
        Phone.command("Save");
        Phone.waitFor(CodeEntryForm.class);
        assertTrue(Phone.screen().getStore().containsBookmark(code));
        Phone.command("Scan");
        assertEquals(1, Phone.screen().getStore().getScanList().size());
        Phone.command("Go");
        assertTrue(Phone.lastOpened().contains("?c=" + ResultUrlBuilder.toHex(code) + "&m=0&"));
        assertTrue(Phone.lastOpened().contains("&l=3&f=0"));
        assertTrue(Phone.ended());
    }
}
