/*
 * The methods share one app start and run in name order, each building on the settings the one
 * before left. a turns on scan mode and audio, b scans in that mode and c adds automatic submit. d
 * goes back to manual submit with autofocus, and e toggles the debug keys.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/**
 * Settings are saved, shown again at the next start and applied: scan mode with its status line,
 * submit mode, audio, autofocus; the debug keys show the server choices and the image dump.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAccepted(null);
    }

    @Test
    public void a_savedAndShownAtTheNextStart() throws Exception {
        Phone.command("Settings");
        Form form = (Form) Phone.waitFor(SettingsForm.class);
        // The form has six items normally; after the debug keys in e, the same form has nine.
        assertEquals(6, form.size());
        Phone.choose("Application mode", 1);
        Phone.choose("Audio", 1);
        Phone.command("Save");
        Phone.waitFor(ScanCanvas.class);
        Phone.waitForCommand("Snapshot");
        assertTrue(Phone.commands().contains("Scan list"));
        // The next start prints the scan, fetch, connection, submit and audio modes run together,
        // so 10001 is scan mode 1 and audio 1, with the other three at 0.
        assertTrue(Phone.later().contains("SETTINGS 10001"));
    }

    @Test
    public void b_scanModeAddsToTheScanListWithAToneEachTime() throws Exception {
        Phone.snap(Pictures.dotCode(KeyCodec.decodeKey("demo", "51"), 200));
        Phone.command("Scan");
        assertEquals(1, Phone.screen().getStore().getScanList().size());
        StringBuffer status = new StringBuffer();
        assertEquals(0, Phone.screen().readScanResult(status));
        // With one code in the scan list, the status line is expected to start this way.
        assertTrue(status.toString(), status.toString().startsWith("2\t0 / 1 - "));
        Phone.command("Camera");
        Phone.snap(Pictures.dotCode(KeyCodec.decodeKey("demo", "61"), 200));
        // The second code is only offered, not added, so c counts on from one.
        assertTrue(Phone.commands().contains("Scan"));
        Phone.command("Camera");
    }

    @Test
    public void c_autoSubmitAddsAtOnce() throws Exception {
        Phone.settings("Submit mode", 1);
        // With automatic submit no result menu comes, so the snapshot is taken without waiting for
        // one; the list grows to two.
        Phone.snapWithoutResult(Pictures.dotCode(KeyCodec.decodeKey("demo", "71"), 200));
        assertEquals(2, Phone.screen().getStore().getScanList().size());
    }

    @Test
    public void d_autofocusWaitsForTheLensBeforeTheSnapshot() throws Exception {
        Phone.settings("Submit mode", 0, "Autofocus", 1);
        long start = System.currentTimeMillis();
        Phone.snap(Pictures.blank());
        // Even a picture with no code takes at least 1.5 s once autofocus is on.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        Phone.command("Camera");
    }

    @Test
    public void e_debugKeysShowServersAndDumpTheImage() throws Exception {
        Phone.waitForCommand("Snapshot");
        // The same two key entries at the end remove Dump image again.
        Phone.keys("82337");
        Phone.keys("4");
        Phone.waitForCommand("Dump image");
        Phone.command("Settings");
        assertEquals(9, ((Form) Phone.waitFor(SettingsForm.class)).size());
        Phone.command("Back");
        Phone.waitForCommand("Dump image");
        Phone.command("Dump image");
        Phone.snap(Pictures.blank());
        // Dumps land in the root folder that Phone.prepare made: the blank snap writes one, and
        // the 240x321 picture, passed as it is, writes a second.
        String[] dumps = new File(Phone.home, ".microemulator/filesystem/root1").list();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0], dumps[0].startsWith("j2me-") && dumps[0].endsWith("-0.cvi"));
        Phone.command("Camera");
        File tall = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(240, 321, BufferedImage.TYPE_INT_RGB), "png", tall);
        Phone.snap(tall);
        assertEquals(2, new File(Phone.home, ".microemulator/filesystem/root1").list().length);
        Phone.command("Camera");
        Phone.keys("82337");
        Phone.keys("4");
        Phone.waitForCommand("Snapshot");
        assertFalse(Phone.commands().contains("Dump image"));
    }
}
