/*
 * Walks the bookmark list screen through one session that starts with the licence accepted. Each
 * step drives commands through Phone and then checks the result in the store's bookmark order,
 * which titles() reads.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * The default bookmarks with their pictures, drawing them and stepping through them, renaming,
 * moving, deleting with confirmation, and going to one.
 */
public class BookmarksTest {

    /**
     * Reads the names straight from the store, in store order, so moves and deletes are checked
     * independently of what the list canvas draws.
     */
    static List<String> titles() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (Object o : Phone.screen().getStore().getBookmarks()) {
            titles.add(((Bookmark) o).getName());
        }
        return titles;
    }

    /**
     * Waits for the list screen each time, because commands such as Draw, Rename and Delete leave
     * it and come back.
     */
    static ItemListCanvas list() throws Exception {
        return (ItemListCanvas) Phone.waitFor(ItemListCanvas.class);
    }

    @Test
    public void defaultsDrawRenameMoveDeleteGo() throws Exception {
        Phone.startAccepted(null);
        Phone.command("Bookmarks");
        assertEquals(3, list().getItemCount());
        assertEquals("[Demo one, Demo two, Demo three]", titles().toString());
        assertTrue(list().getSelectedItem().getImageId() != 0);

        // DOWN in the preview steps to the next bookmark, and Back keeps that step: the selection
        // changes from "Demo one" to "Demo two".
        Phone.command("Draw");
        Phone.waitFor(PreviewCanvas.class);
        Phone.press(ButtonName.DOWN);
        Phone.waitFor(PreviewCanvas.class);
        Phone.command("Back");
        assertEquals("Demo two", list().getSelectedItem().getName());

        Phone.command("Rename");
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.waitFor(InputForm.class);
        assertEquals("Demo two", box.getString());
        Phone.onEventThread(() -> box.setString("Second"));
        Phone.command("Save");
        assertEquals("[Demo one, Second, Demo three]", titles().toString());

        // The selection follows the moved entry, from index 1 to 2. Two Move ups then take it from
        // 2 to 0.
        Phone.command("Move down");
        assertEquals("[Demo one, Demo three, Second]", titles().toString());
        assertEquals(2, list().getSelectedIndex());
        Phone.command("Move up");
        Phone.command("Move up");
        assertEquals("[Second, Demo one, Demo three]", titles().toString());

        Phone.command("Delete");
        Phone.waitFor(javax.microedition.lcdui.Alert.class);
        Phone.command("No");
        assertEquals(3, list().getItemCount());
        // The first Delete was answered No and changed nothing. Yes removes the selected entry,
        // "Second" at index 0.
        Phone.command("Delete");
        Phone.waitFor(javax.microedition.lcdui.Alert.class);
        Phone.command("Yes");
        assertEquals("[Demo one, Demo three]", titles().toString());

        byte[] code = list().getSelectedItem().getData();
        Phone.command("Go");
        // m=0 and the hex of the code show the code went to the code server rather than being
        // opened directly. l is 6 for Go from bookmarks, where HistoryGoTest sees 5 and EntryTest
        // 3.
        assertTrue(Phone.lastOpened().contains("?c=" + ResultUrlBuilder.toHex(code) + "&m=0&"));
        assertTrue(Phone.lastOpened().contains("&l=6&"));
        assertTrue(Phone.ended());
    }
}
