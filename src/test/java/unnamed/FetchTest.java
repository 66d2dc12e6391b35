/*
 * Runs the app against a local CodeServer loaded from codes.txt and listening on a free port, set
 * as the HTTP proxy so the app's requests reach it. The methods run in name order and share one
 * started app and one server, so each test begins on the screen the previous one left. REGISTERED
 * is a code the server answers, while UNKNOWN fails to report in c_.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import codeserver.CodeServer;

/**
 * Fetch, Fetch all, Send and the automatic scan report through the code server stand-in, and the
 * message when the server cannot be reached.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FetchTest {

    static final byte[] REGISTERED = KeyCodec.decodeKey("demo", "12");
    static final byte[] UNKNOWN = KeyCodec.decodeKey("demo", "13");
    static CodeServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Queues demo 12 as a code opened before this start, so History holds one entry for b_.
        Phone.later("go", "demo", "12");
        server = new CodeServer(new File("stubs/codeserver/codes.txt"), 0);
        // The proxy must point at the server before Phone.start, since the app reads these
        // properties when it connects.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Phone.start(null);
        Phone.waitFor(ScanCanvas.class);
    }

    /**
     * Waits up to 10 s until the entry at index of the list has the title.
     */
    static Bookmark waitForTitle(java.util.concurrent.Callable<java.util.Vector> list, int index, String title)
            throws Exception {
        // Polls every 100 ms for up to 10 s and calls list again on each pass, so it always reads
        // the store's current vector. An index outside the vector fails at once from elementAt
        // instead of waiting.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Bookmark b = (Bookmark) list.call().elementAt(index);
            if (title.equals(b.getName())) {
                return b;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no title " + title);
    }

    @Test
    public void a_fetchFillsTheBookmarksTitleAndPicture() throws Exception {
        Phone.command("Bookmarks");
        int picture = ((ItemListCanvas) Phone.waitFor(ItemListCanvas.class)).getSelectedItem().getImageId();
        Phone.command("Fetch");
        Bookmark fetched = waitForTitle(() -> Phone.screen().getStore().getBookmarks(), 0, "Demo one from the server");
        // The fetched picture has to be a new one, not the default picture the bookmark had before
        // Fetch.
        assertTrue(fetched.getImageId() != 0 && fetched.getImageId() != picture);
        Phone.command("Back");
    }

    @Test
    public void b_fetchAllFillsTheHistory() throws Exception {
        Phone.waitFor(ScanCanvas.class);
        Phone.command("History");
        ItemListCanvas list = (ItemListCanvas) Phone.waitFor(ItemListCanvas.class);
        assertEquals("demo-12", list.getSelectedItem().getName());
        Phone.command("Fetch all");
        Bookmark fetched = waitForTitle(() -> Phone.screen().getStore().getHistory(), 0, "Demo twelve from the server");
        assertEquals(1, fetched.getStatus());
        Phone.command("Back");
    }

    @Test
    public void c_sendMarksScansSentOrFailed() throws Exception {
        Phone.waitFor(ScanCanvas.class);
        Phone.settings("Application mode", 1);
        Phone.waitForCommand("Snapshot");
        // Both codes are snapped and scanned, so the scan list holds REGISTERED at index 0 (newest
        // first) and UNKNOWN at index 1.
        Phone.snap(Pictures.dotCode(UNKNOWN, 200));
        Phone.command("Scan");
        Phone.command("Camera");
        Phone.snap(Pictures.dotCode(REGISTERED, 200));
        Phone.command("Scan");
        Phone.command("Scan list");
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Send");
        waitForTitle(() -> Phone.screen().getStore().getScanList(), 0, "Demo twelve from the server");
        Alert alert = (Alert) Phone.waitFor(Alert.class);
        assertEquals("Some scans could not be reported", alert.getString());
        // Status 1 marks the scan reported with the server's title. Status 8 marks the one the
        // server refused, which also raises the alert.
        assertEquals(1, ((Bookmark) Phone.screen().getStore().getScanList().elementAt(0)).getStatus());
        assertEquals(8, ((Bookmark) Phone.screen().getStore().getScanList().elementAt(1)).getStatus());
        assertTrue(server.getReports().contains(ResultUrlBuilder.toHex(REGISTERED)));
    }

    @Test
    public void d_autoConnectionReportsEachNewScan() throws Exception {
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Delete all");
        Phone.waitFor(Alert.class);
        Phone.command("Yes");
        Phone.command("Back");
        Phone.waitFor(ScanCanvas.class);
        // With Connection set to 1, each new scan is reported without Send. The loop waits up to
        // 10 s for the server's report count to grow and then expects exactly one more.
        Phone.settings("Connection", 1);
        int reports = server.getReports().size();
        Phone.snap(Pictures.dotCode(REGISTERED, 200));
        Phone.command("Scan");
        long end = System.currentTimeMillis() + 10000;
        while (server.getReports().size() == reports && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(reports + 1, server.getReports().size());
        Phone.command("Camera");
    }

    @Test
    public void e_unreachableServerIsReported() throws Exception {
        // Stopping the server leaves the proxy address unanswered, so Fetch must end in the
        // "cannot be reached" alert.
        server.stop();
        Phone.waitForCommand("Snapshot");
        Phone.command("Bookmarks");
        Phone.waitFor(ItemListCanvas.class);
        Phone.command("Fetch");
        Alert alert = (Alert) Phone.waitFor(Alert.class);
        assertEquals("The server cannot be reached", alert.getString());
    }
}
