/*
 * Starts with one code, demo 93, queued as opened earlier, selects it in History and checks that
 * Go sends it to the code server with l=5 and ends the app.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Go on a history entry opens its code and ends the app.
 */
public class HistoryGoTest {

    @Test
    public void goOpensTheCode() throws Exception {
        Phone.later("go", "demo", "93");
        Phone.start(null);
        Phone.waitFor(ScanCanvas.class);
        Phone.command("History");
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Go");
        assertTrue(Phone.lastOpened().contains("?c=" + ResultUrlBuilder.toHex(KeyCodec.decodeKey("demo", "93")) + "&m=0&"));
        assertTrue(Phone.lastOpened().contains("&l=5&"));
        assertTrue(Phone.ended());
    }
}
