/*
 * Queues two codes as opened before start and checks that History lists the later one first.
 * Saving it adds it to the bookmarks, and a confirmed Delete all empties both the list screen and
 * the store's history.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Codes opened earlier are in the history, newest first: saved as a bookmark, deleted all.
 */
public class HistoryTest {

    @Test
    public void saveAsBookmarkThenDeleteAll() throws Exception {
        Phone.later("go", "demo", "91");
        Phone.later("go", "demo", "92");
        Phone.start(null);
        Phone.waitFor(ScanCanvas.class);
        Phone.command("History");
        ItemListCanvas list = (ItemListCanvas) Phone.waitFor(ItemListCanvas.class);
        assertEquals(2, list.getItemCount());
        byte[] newest = KeyCodec.decodeKey("demo", "92");
        assertArrayEquals(newest, list.getSelectedItem().getData());

        // The first Save opens the name form, and the second confirms the name and stores the
        // bookmark.
        Phone.command("Save");
        Phone.waitFor(InputForm.class);
        Phone.command("Save");
        assertTrue(Phone.screen().getStore().containsBookmark(newest));
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Delete all");
        Phone.waitFor(javax.microedition.lcdui.Alert.class);
        Phone.command("Yes");
        // The list object read before Delete all is checked again, so it must update in place and
        // not be replaced.
        assertEquals(0, list.getItemCount());
        assertEquals(0, Phone.screen().getStore().getHistory().size());
    }
}
