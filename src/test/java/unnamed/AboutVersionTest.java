/*
 * Copies the project's JAD to a temporary file with a two-part MIDlet-Version, starts the app from
 * that copy with the licence accepted, opens About and checks the version text it shows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * A MIDlet-Version of major and minor alone, as MIDP allows it, shows in About with micro 0.
 */
public class AboutVersionTest {

    @Test
    public void twoPartVersion() throws Exception {
        File jad = File.createTempFile("two-part", ".jad");
        String text = new String(Files.readAllBytes(new File("MobileAccessor.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replace("MIDlet-Version: 2.2.0", "MIDlet-Version: 2.2").getBytes("UTF-8"));
        // Setting Phone.jad before startAccepted makes the started app read its properties from
        // the edited copy.
        Phone.jad = jad.getPath();
        Phone.startAccepted(null);
        Phone.command("About");
        Phone.waitFor(AboutForm.class);
        assertEquals(" v2.2.0.1-6", ((StringItem) ((Form) Phone.current()).get(2)).getText());
    }
}
