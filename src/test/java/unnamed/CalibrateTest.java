package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A camera that names snapshot encodings without sizes is calibrated at the first start: each
 * encoding and size is tried, and the first that gives a picture is kept.
 */
public class CalibrateTest {

    @Test
    public void yesProbesAndKeepsTheEncoding() throws Exception {
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        Phone.start(Pictures.blank());
        Phone.waitFor(LicenceForm.class);
        Phone.command("Accept");
        assertEquals("Calibrate the camera now?", ((Alert) Phone.waitFor(Alert.class)).getString());
        Phone.command("Yes");
        Phone.waitFor(ScanCanvas.class);
        Phone.waitForCommand("Snapshot");
        RecordStore store = RecordStore.openRecordStore("encoding", false);
        assertEquals("encoding=jpeg&width=320&height=240", new String(store.enumerateRecords(null, null, false).nextRecord()));
        store.closeRecordStore();
        Phone.snap(Pictures.blank());
    }
}
