/*
 * One app, started once with the licence accepted, is shared by both tests, which run in name
 * order. a_ ends back on the camera, where b_ starts.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help pages with their pictures and captions; About with the version and device id, whose OK
 * shows the licence text and whose back returns.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAboutTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAccepted(null);
    }

    /**
     * Assumes the current screen is a Form whose item at that index is a StringItem.
     */
    static String text(int item) throws Exception {
        return ((StringItem) ((Form) Phone.current()).get(item)).getText();
    }

    @Test
    public void a_helpPagesNextAndFinish() throws Exception {
        Phone.command("Help");
        Form help = (Form) Phone.waitFor(HelpForm.class);
        assertNotNull(((ImageItem) help.get(0)).getImage());
        assertEquals("Aim the camera at a code.", text(2));
        // Three Nexts reach the last of the help pages, whose text differs from the first. The
        // last page offers Finish instead of Next.
        Phone.command("Next");
        Phone.command("Next");
        Phone.command("Next");
        assertEquals("Press Go to open it, or save it as a bookmark.", text(2));
        assertFalse(Phone.commands().contains("Next"));
        Phone.command("Finish");
        Phone.waitFor(ScanCanvas.class);
    }

    @Test
    public void b_aboutThenLicenceThenBack() throws Exception {
        Phone.waitForCommand("Snapshot");
        Phone.command("About");
        Phone.waitFor(AboutForm.class);
        assertEquals(" v2.2.0.1-6", text(2));
        // The About form shows the device key split by spaces and line breaks; stripping both must
        // give the key back.
        assertEquals(Phone.screen().getDeviceKey(), text(5).replaceAll("[ \n]", ""));
        Phone.command("Licence");
        Phone.waitFor(LicenceForm.class);
        // The licence opened from About is read-only, without Accept, and Back returns to About
        // rather than to the camera.
        assertFalse(Phone.commands().contains("Accept"));
        Phone.command("Back");
        Phone.waitFor(AboutForm.class);
        Phone.command("Back");
        Phone.waitFor(ScanCanvas.class);
    }
}
