package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import com.ixbemex.mobileaccessor.j2me.full.MainScreen;

/**
 * The MIDlet in MicroEmulator, in this JVM (one start a JVM: the app keeps singletons), driven as
 * a user drives it: keys, commands and what the screen shows. URLs the app hands to the platform
 * are collected in opened.
 */
final class Phone {

    static final List<String> opened = new ArrayList<String>();
    static File home;
    static javax.microedition.midlet.MIDlet midlet;
    static String jad = "MobileAccessor.jad";

    /**
     * Starts the MIDlet with its RMS in a fresh home folder, the camera pointed at picture.
     */
    static void start(File picture) throws Exception {
        prepare();
        if (picture != null) {
            point(picture);
        }
        Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--rms", "file", "com.ixbemex.mobileaccessor.j2me.full.MobileAccessor", "--propertiesjad", jad });
        midlet = MIDletBridge.getCurrentMIDlet();
        settle();
    }

    /**
     * A fresh home folder for RMS and files, and the listener that collects opened URLs.
     */
    static void prepare() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("phone").toFile();
            new File(home, ".microemulator/filesystem/root1").mkdirs();
            System.setProperty("user.home", home.getPath());
            Message.addListener((level, title, text, t) -> {
                int url = text.indexOf("URL: ");
                synchronized (opened) {
                    if (url != -1) {
                        opened.add(text.substring(url + 5));
                    }
                }
            });
        }
    }

    static void point(File picture) {
        System.setProperty("camera.picture", picture.getPath());
    }

    /**
     * Starts and accepts the licence as a user does, then waits for the camera screen.
     */
    static void startAccepted(File picture) throws Exception {
        start(picture);
        waitFor(LicenceForm.class);
        command("Accept");
        waitFor(ScanCanvas.class);
    }

    static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static MainScreen screen() throws Exception {
        java.lang.reflect.Field f = midlet.getClass().getDeclaredField("controller");
        f.setAccessible(true);
        return (MainScreen) f.get(midlet);
    }

    static Displayable current() throws Exception {
        settle();
        return access().getCurrent();
    }

    static void onEventThread(Runnable r) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                r.run();
            } finally {
                latch.countDown();
            }
        });
        latch.await(10, TimeUnit.SECONDS);
    }

    static void settle() throws InterruptedException {
        Thread.sleep(150);
        onEventThread(() -> { });
        onEventThread(() -> { });
    }

    /**
     * Waits up to 15 s until the current screen is of the given class.
     */
    static Displayable waitFor(Class<?> type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Displayable d;
        while (!type.isInstance(d = current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + type.getSimpleName() + ", screen is " + d);
            }
            Thread.sleep(100);
        }
        return d;
    }

    static void press(ButtonName name) throws Exception {
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(name);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(b, '\0');
        im.buttonReleased(b, '\0');
        settle();
    }

    static void keys(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            press(ButtonName.getButtonName("KEY_NUM" + c));
        }
    }

    static List<String> commands() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Object o : access().getCurrentUI().getCommandsUI()) {
            labels.add(((org.microemu.device.ui.CommandUI) o).getCommand().getLabel());
        }
        return labels;
    }

    /**
     * Chooses the command with this label on the current screen, as from its menu.
     */
    static void command(String label) throws Exception {
        Displayable d = current();
        for (Object o : access().getCurrentUI().getCommandsUI()) {
            Command c = ((org.microemu.device.ui.CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                onEventThread(() -> access().commandAction(c, d));
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ", only " + commands());
    }

    /**
     * Types text into the field, as the keys of the phone would.
     */
    static void type(javax.microedition.lcdui.TextField field, String text) throws Exception {
        onEventThread(() -> field.setString(text));
        settle();
    }

    /**
     * Waits up to 10 s until the current screen offers the command.
     */
    static void waitForCommand(String label) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!commands().contains(label)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no command " + label + " came, only " + commands());
            }
            Thread.sleep(100);
        }
    }

    /**
     * Picks the choice at index in the group with this label on the current form.
     */
    static void choose(String label, int index) throws Exception {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                javax.microedition.lcdui.ChoiceGroup group = (javax.microedition.lcdui.ChoiceGroup) form.get(i);
                onEventThread(() -> group.setSelectedIndex(index, true));
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /**
     * Opens Settings, picks each label's choice (label, index, label, index...) and saves.
     */
    static void settings(Object... choices) throws Exception {
        command("Settings");
        waitFor(SettingsForm.class);
        for (int i = 0; i < choices.length; i += 2) {
            choose((String) choices[i], (Integer) choices[i + 1]);
        }
        command("Save");
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Starts the app once more in a JVM of its own on the same home, as the next start on the
     * phone, and returns what main printed.
     */
    static List<String> later(String... action) throws Exception {
        prepare();
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Phone.class.getName());
        command.add(home.getPath());
        for (String a : action) {
            command.add(a);
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        for (String line; (line = in.readLine()) != null;) {
            lines.add(line);
        }
        p.waitFor(60, TimeUnit.SECONDS);
        return lines;
    }

    /**
     * The next start: reports the first screen after the splash ("SCREEN name") and the settings
     * ("SETTINGS" and keys 0, 1, 2, 3, 5); with "go KEYWORD NUMBER" it then enters that code by
     * hand and opens it.
     */
    public static void main(String[] args) throws Exception {
        home = new File(args[0]);
        System.setProperty("user.home", home.getPath());
        start(null);
        long end = System.currentTimeMillis() + 15000;
        Displayable d;
        while (!((d = current()) instanceof LicenceForm || d instanceof ScanCanvas) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println("SCREEN " + d.getClass().getSimpleName());
        ServerConfig c = screen().getConfig();
        System.out.println("SETTINGS " + c.getScanMode() + c.getFetchMode() + c.getConnectionMode() + c.getSubmitMode()
                + c.getAudioMode());
        System.out.println("HISTORY " + screen().getStore().getHistory().size());
        if (args.length > 1 && args[1].equals("go")) {
            if (d instanceof LicenceForm) {
                command("Accept");
                waitFor(ScanCanvas.class);
            }
            command("Enter code");
            CodeEntryForm form = (CodeEntryForm) waitFor(CodeEntryForm.class);
            type(CodeEntryForm.getCodeField(form), args[2]);
            type(CodeEntryForm.getNumericField(form), args[3]);
            waitForCommand("Go");
            command("Go");
            System.out.println("OPENED " + lastOpened());
        }
        System.exit(0);
    }

    /**
     * Points the camera at the picture, takes a snapshot with Fire and waits for the result menu.
     */
    static void snap(File picture) throws Exception {
        point(picture);
        waitFor(ScanCanvas.class);
        waitForCommand("Snapshot");
        press(ButtonName.SELECT);
        waitForCommand("Camera");
    }

    /**
     * As snap, for a snapshot the app acts on by itself: waits for the camera to start again.
     */
    static void snapWithoutResult(File picture) throws Exception {
        point(picture);
        waitForCommand("Snapshot");
        press(ButtonName.SELECT);
        Thread.sleep(500);
        waitForCommand("Snapshot");
    }

    static String lastOpened() {
        synchronized (opened) {
            return opened.isEmpty() ? null : opened.get(opened.size() - 1);
        }
    }
}
