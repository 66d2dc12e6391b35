/*
 * With Application mode set to 1, each scan adds a demo dot code to the scan list through Scan.
 * The test then walks the list screen: Save on a code already bookmarked, Delete all after
 * confirming, and finally Save with a name and Go.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * In scan mode the scan list holds the scanned codes: saved as a bookmark, deleted all, gone to.
 */
public class ScanListTest {

    static void scan(String number) throws Exception {
        Phone.snap(Pictures.dotCode(KeyCodec.decodeKey("demo", number), 200));
        Phone.command("Scan");
        Phone.command("Camera");
    }

    /**
     * demo-21 is one of the default bookmarks, demo-22 is not.
     */
    @Test
    public void saveDeleteAllAndGo() throws Exception {
        Phone.startAccepted(null);
        Phone.settings("Application mode", 1);
        scan("21");
        Phone.command("Scan list");
        ItemListCanvas list = (ItemListCanvas) Phone.waitFor(ItemListCanvas.class);
        assertEquals(1, list.getItemCount());
        Phone.command("Save");
        // demo-21 is already a bookmark, so Save shows this alert and goes back to the list
        // instead of asking for a name.
        javax.microedition.lcdui.Alert duplicate = (javax.microedition.lcdui.Alert) Phone.waitFor(javax.microedition.lcdui.Alert.class);
        assertEquals("This code is already a bookmark", duplicate.getString());
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Delete all");
        Phone.waitFor(javax.microedition.lcdui.Alert.class);
        Phone.command("Yes");
        // The same list object is checked, so Yes must have emptied it in place.
        assertEquals(0, list.getItemCount());

        Phone.command("Back");
        scan("22");
        Phone.command("Scan list");
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Save");
        Phone.waitFor(InputForm.class);
        Phone.command("Save");
        assertEquals(4, Phone.screen().getStore().getBookmarks().size());
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Go");
        // Go opens a URL that carries the code as hex, and it ends the MIDlet.
        assertTrue(Phone.lastOpened().contains("?c=" + ResultUrlBuilder.toHex(KeyCodec.decodeKey("demo", "22"))));
        assertTrue(Phone.lastOpened().contains("&l=7&"));
        assertTrue(Phone.ended());
    }
}
