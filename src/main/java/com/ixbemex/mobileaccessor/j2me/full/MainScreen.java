/*
 * Drives the camera scanning screen: menu commands start the camera or take a snapshot through
 * SnapshotController. Decoded frames come back through handleEvent, and the result then decides
 * which follow-up commands and messages are offered. scanData and scanStatus are the shared state:
 * handleEvent writes them, and getMenuItems, getMessage, getMarkerFrame and the goto, save and
 * scan commands read them. setupView must run before any scan, because it creates the canvas and
 * tone player that handleCommand and handleEvent use. Lifecycle actions from the MIDlet arrive
 * through handleAction, and camera failures arrive through handleError, which may switch the
 * default command to manual code entry.
 */
package com.ixbemex.mobileaccessor.j2me.full;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.BaseScreen;
import unnamed.BookmarkManager;
import unnamed.PixelImage;
import unnamed.RecordEntry;
import unnamed.ResultBuffer;
import unnamed.ResultUrlBuilder;
import unnamed.ScanCanvas;
import unnamed.ScanHost;
import unnamed.TonePlayer;

/**
 * Holds the last decoded result in scanData and its status code in scanStatus. scanStatus is 4
 * whenever a scan starts or a scan fails.
 */
public final class MainScreen extends BaseScreen implements ScanHost
{
    
    /**
     * Stays null until setupView obtains the shared canvas instance; the command and event
     * handlers dereference it without checks.
     */
    private ScanCanvas scanCanvas = null;
    /**
     * Created in the constructor and handed to the base screen; its camera and decoder exist only
     * after setupView calls init.
     */
    private SnapshotController snapshotController;
    private TonePlayer tonePlayer = null;
    /**
     * Null means no result yet, so menu 11 offers snapshotCommand instead of the result actions.
     */
    private byte[] scanData = null;
    private byte scanStatus = 4;
    /**
     * These commands are static but are recreated with localized labels each time a MainScreen is
     * constructed, so the last instance's labels win.
     */
    public static Command snapshotCommand;
    public static Command cameraStartCommand;
    private static Command detectorCommand;
    public static Command dumpImageCommand;
    public static Command autoFocusCommand;
    public static Command calibrateCommand;
    
    /**
     * Builds the controller before the commands, because super.initialize receives it. At config
     * level 1 the screen starts in state 11 with detectorCommand as the default, the same pair
     * that acceptCommand sets later.
     */
    public MainScreen(MobileAccessor midlet)
    {
        super(midlet);
        this.snapshotController = new SnapshotController(this);
        super.initialize(this.snapshotController);
        snapshotCommand = new Command(getString("snapshot_command_short"), getString("snapshot_command"), Command.SCREEN, 1);
        cameraStartCommand = new Command(getString("camera_start_text_short"), getString("camera_start_text"), Command.SCREEN, 1);
        detectorCommand = new Command(getString("detector_command"), Command.SCREEN, 1);
        dumpImageCommand = new Command(getString("dump_img_command"), Command.SCREEN, 1);
        autoFocusCommand = new Command(getString("auto_focus_setting"), Command.SCREEN, 1);
        calibrateCommand = new Command(getString("calibrate_command"), Command.SCREEN, 1);
        iconPaths = new String[]{"/splash"};
        helpTitles = new String[]{null};
        helpSizes = new int[]{2500};
        // Four help images, paired by index with the four caption keys in helpBodies.
        helpKeys = new String[]{"/1_Java_NonJava.png", "/2_Java.png", "/3_Java_NonJava.png", "/4_Java_NonJava.png"};
        helpBodies = new String[]{"help_imagecaption1", "help_imagecaption2_nrt", "help_imagecaption3", "help_imagecaption4"};
        if (getConfig().getLevel() == 1) {
            state = 11;
            defaultCommand = detectorCommand;
        }
    }

    /**
     * Always returns false after the base class has also handled the action.
     */
    public final boolean handleAction(int action)
    {
        switch (action) {
            case 1:
                    // Action 1 comes from destroyApp. The tone player exists once the view is set up.
                    if (this.tonePlayer != null)
                        this.tonePlayer.shutdown();
                break;
        }
        super.handleAction(action);
        return false;
    }
    
    /**
     * Dispatches on cmd first, then on menuItem: 11 is the scan result menu and 10 is the title
     * form. Returns true when the command was consumed; autoFocus, save and calibrate always
     * return flag, and scan returns flag.
     */
    public final boolean handleCommand(Command cmd, byte menuItem)
    {
        boolean flag = false;
        
        // Clears the previous result so the menus and messages fall back to their no-result forms,
        // then shows canvas state 13. The return code of startCamera is ignored.
        if (cmd == cameraStartCommand) {
            this.scanData = null;
            this.scanStatus = 4;
            this.scanCanvas.setScanState(13);
            this.snapshotController.startCamera();
            return true;
        }
        // The canvas switches to state 10 whatever takeSnapshot returns; the decoded frame later
        // arrives through handleEvent.
        if (cmd == snapshotCommand) {
            this.snapshotController.takeSnapshot();
            this.scanCanvas.setScanState(10);
            return true;
        }
        // Detector behaves exactly like camera start, so the recursive call resets the scan state
        // the same way.
        if (cmd == detectorCommand) {
            handleCommand(cameraStartCommand, menuItem);
            return true;
        }
        if (cmd == acceptCommand) {
            state = 11;
            defaultCommand = detectorCommand;
            return super.handleCommand(cmd, menuItem);
        }
        if (cmd == autoFocusCommand) {
            this.snapshotController.autoFocus();
            return flag;
        }
        if (cmd == dumpImageCommand) {
            if (this.snapshotController != null) {
                this.snapshotController.toggleDebugDump();
                flag = true;
            }
            return flag;
        }
        if (menuItem == 11) {
            if (cmd == gotoCommand) {
                // Status 0 records the code in history and then falls through to the same send as
                // statuses 1 and 3. A send result of 0 exits the application; any other result is
                // silently ignored here.
                switch (this.scanStatus) {
                    case 0:
                        this.snapshotController.addToHistory(this.scanData);
                    case 1:
                    case 3:
                        if (this.snapshotController.send(this.scanData, this.scanStatus, 2) == 0) {
                            handleCommand(exitCommand, menuItem);
                        }
                        break;
                    case 5:
                    case 6:
                        // For statuses 5 and 6, classes 1 to 4 are always sent, and class 5 is
                        // sent only with status 5; any other class returns without sending. Here,
                        // unlike the 0, 1 and 3 branch, a failed send tells the user the type is
                        // not supported.
                        switch (ResultUrlBuilder.classify(this.scanData)) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                break;
                            case 5:
                                if (this.scanStatus == 5) {
                                    break;
                                }
                                return true;
                            default:
                                return true;
                        }
                        if (this.snapshotController.send(this.scanData, this.scanStatus, 2) == 0) {
                            handleCommand(exitCommand, menuItem);
                            break;
                        }
                        showInfo(null, getString("not_supported"));
                        break;
                }
                return true;
            }
            // Saving applies only to status 0. It refuses duplicates first, then a full list, and
            // otherwise opens a title form prefilled from the code, whose confirmation is handled
            // in the menuItem 10 branch below.
            if (cmd == saveCommand || cmd == saveUiqCommand) {
                if (this.scanStatus == 0) {
                    if (this.snapshotController.containsBookmark(this.scanData)) {
                        showInfo(null, getString("bookmarks_already_exist_msg"));
                        return false;
                    }
                    if (this.snapshotController.isBookmarkListFull()) {
                        showInfo(null, getString("bookmarks_full_msg"));
                        return false;
                    }
                    inputForm = showForm(getString("insert_title_text"), this.snapshotController.getBookmarkTitle(this.scanData), menuItem);
                }
                return flag;
            }
            // Only a status-0 code can be scanned. The canvas moves to state 8 whatever scanCode
            // returns, and its result becomes the return value.
            if (cmd == scanCommand) {
                if (this.scanStatus == 0) {
                    flag = this.snapshotController.scanCode(this.scanData, 2);
                    this.scanCanvas.setScanState(8);
                }
                return flag;
            }
            if (cmd == calibrateCommand) {
                // A calibration that starts (0) skips the restart. A -1 from a missing camera still
                // restarts.
                if (this.snapshotController != null && this.snapshotController.calibrate() == 0) {
                    return flag;
                }
                handleCommand(cameraStartCommand, menuItem);
                return flag;
            }
            return super.handleCommand(cmd, menuItem);
        }
        // Confirming the title form saves the held code under the typed title; cancel saves nothing.
        if (menuItem == 10 && cmd != cancelCommand && inputForm.getKind() == 11) { 
            flag = this.snapshotController.saveEntry(this.scanData, inputForm.getText());
            showAlert(null, getString("Saved"), 2500, this.scanCanvas);
            return flag;
        }
        return super.handleCommand(cmd, menuItem);
    }
    
    /**
     * Initializes the controller (camera and decoder) before fetching the canvas, so camera calls
     * made from canvas setup find a camera.
     */
    protected final void setupView() 
    {
        if (this.snapshotController != null) 
            this.snapshotController.init();
        this.scanCanvas = ScanCanvas.getInstance(this);
        this.tonePlayer = new TonePlayer();
    }

    /**
     * True only when a camera exists and reports autofocus support code 1.
     */
    public final boolean isReady()
    {
        if (this.snapshotController == null)
            return false;
        
        return this.snapshotController.isAutoFocusSupported();
    }
    
    /**
     * Builds the command list for a menu. In menu 11 the result actions depend on scanStatus and
     * on the class of the held data, and the general commands always follow.
     */
    public final Vector getMenuItems(byte menu)
    {
        Vector result;

        switch (menu) {
            case 0:
                // With a nonzero state only backCommand is shown. State 0 falls through to the
                // default menu.
                if (this.state != 0) {
                    result = new Vector();
                    result.addElement(backCommand);
                    break;
                }
            default:
                result = super.getMenuItems(menu);
                break;
            // With data held, camera start is always offered. goto appears for statuses 1 and 3,
            // for status 0 (with save, and scan in scan mode 1), and for statuses 5 and 6 under
            // the same class rules that handleCommand uses for goto. Status 4 after a failure adds
            // nothing more.
            case 11:
                result = new Vector();
                if (this.scanData != null) {
                    result.addElement(cameraStartCommand);
                    switch (this.scanStatus) {
                        case 0:
                            result.addElement(gotoCommand);
                            result.addElement(saveCommand);
                            if (this.snapshotController.getSession().getScanMode() == 1) 
                                result.addElement(scanCommand);
                            break;
                        case 1:
                        case 3:
                            result.addElement(gotoCommand);
                            break;
                        case 5:
                        case 6:
                            switch (ResultUrlBuilder.classify(this.scanData)) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    result.addElement(gotoCommand);
                                    break;
                                case 5:
                                    if (this.scanStatus == 5) {
                                        result.addElement(gotoCommand);
                                    }
                                    break;
                            }
                            break;
                    }
                } else {
                    result.addElement(snapshotCommand);
                }
                result.addElement(enterCodeCommand);
                result.addElement(bookmarksCommand);
                result.addElement(historyCommand);
                if (getConfig().getScanMode() == 1)
                    result.addElement(scanListCommand);
                result.addElement(helpCommand);
                result.addElement(sendToFriendCommand);
                result.addElement(aboutCommand);
                result.addElement(settingsCommand);
                if (getConfig().isDebugEnabled()) {
                    result.addElement(dumpImageCommand);
                }
                result.addElement(exitCommand);
                break;
        }
        return result;
    }
    
    /**
     * Reports the key as consumed only when the controller's handleKey returns 0.
     */
    public final boolean setDigit(int digit)
    {
        switch (this.snapshotController.handleKey(digit)) {
            case 0: 
                return true;
            default:  
                return false;
        }
    }
    
    /**
     * Returns -1 when there is no status-0 result (or no controller), 0 when the held code is
     * valid, and 1 otherwise.
     */
    public final byte getMarkerFrame()
    {
        if (this.scanData == null || this.scanStatus != 0 || this.snapshotController == null) {
            return -1;
        }
        
        if (this.snapshotController.isValidCode(this.scanData)) {
            return 0;
        }
        return 1;
    }
    
    /**
     * Returns null when there is no result or the status is outside 0, 1, 3, 5 and 6, for example
     * 4 after a failure.
     */
    public final String getMessage()
    {
        String message = null;
        
        if (this.scanData == null || this.snapshotController == null) {
            return message;
        }
        switch (this.scanStatus) {
            case 0:
            case 1:
            case 3:
                // A valid code shows the localized secure-code text. Otherwise the controller
                // splits the bytes into two parts and the message joins them with a hyphen.
                if (this.snapshotController.isValidCode(this.scanData)) {
                    message = getString("secure_code");
                } else {
                    StringBuffer tmp = new StringBuffer();
                    StringBuffer verGUID = new StringBuffer();
                    this.snapshotController.splitCode(this.scanData, tmp, verGUID);
                    message = tmp.toString() + "-" + verGUID.toString();
                }
                break;
            case 5:
            case 6:
                // Class 5 data is decoded as a bookmark entry. Other data is shown as its raw
                // bytes, converted with the platform default character encoding.
                switch (ResultUrlBuilder.classify(this.scanData)) {
                    case 5:
                        StringBuffer tmp = new StringBuffer(); 
                        BookmarkManager.decodeEntry(this.scanData, tmp);
                        message = tmp.toString();
                        break;
                    default:
                        message = new String(this.scanData);
                        break;
                }
            break;
        }
        return message;
    }
    
    public final int readScanResult(StringBuffer result)
    {
        if (this.snapshotController == null) {
            result.append(2);
            result.append("0/0 - ");
            result.append(-1);
        }
        // The controller's describeState appends the description to result and supplies the return
        // value.
        return this.snapshotController.describeState(result);
    }
    
    /**
     * Event 1 carries a ResultBuffer, 2 signals a failed scan, 7 switches the canvas to state 15,
     * and 8 carries a preview image; 4 and unknown events do nothing.
     */
    public final void handleEvent(byte event, Object data)
    {
        switch (event) {
            case 1:
                ResultBuffer resultBuf = (ResultBuffer) data;
                // Copies only the first length bytes, so later reuse of the buffer cannot alter
                // the held result.
                this.scanData = new byte[resultBuf.length];
                System.arraycopy(resultBuf.data, 0, this.scanData, 0, resultBuf.length);
                this.scanStatus = (byte) resultBuf.errorCode;
                // Maps the error code to a canvas state; for example, code 6 with data of class 2
                // shows state 1. An unrecognized code is handled as a failed scan (event 2) and
                // returns before any tone plays.
                switch (resultBuf.errorCode) {
                    case 0:
                        // In scan mode 1 with submit mode 1, a valid code is submitted at once and
                        // the camera restarts, which clears scanData and sets the status back to
                        // 4.
                        if (getConfig().getScanMode() == 1) {
                            if (getConfig().getSubmitMode() == 1) {
                                handleCommand(scanCommand, (byte) 11);
                                handleCommand(cameraStartCommand, (byte) 11);
                            } else {
                                this.scanCanvas.setScanState(9);
                            }
                        } else {
                            this.scanCanvas.setScanState(11);
                        }
                        break;
                    case 1:
                        this.scanCanvas.setScanState(4);
                        break;
                    case 3:
                        this.scanCanvas.setScanState(0);
                        break;
                    case 5:
                        switch (ResultUrlBuilder.classify(this.scanData)) {
                            case 1:
                                this.scanCanvas.setScanState(6);
                                break;
                            case 2:
                            case 3:
                            case 4:
                                this.scanCanvas.setScanState(5);
                                break;
                            default:
                                this.scanCanvas.setScanState(7);
                                break;
                        }
                        
                        break;
                    case 6:
                        switch (ResultUrlBuilder.classify(this.scanData)) {
                            case 1:
                                this.scanCanvas.setScanState(2);
                                break;
                            case 2:
                            case 3:
                            case 4:
                                this.scanCanvas.setScanState(1);
                                break;
                            default:
                                this.scanCanvas.setScanState(3);
                                break;
                        }
                        break;
                    default:
                        handleEvent((byte) 2, data);
                        return;
                }
                // Tones play only when the audio mode is 1.
                if (getConfig().getAudioMode() == 1) {
                    switch (resultBuf.errorCode) {
                        case 0:
                        case 1:
                        case 3:
                        case 5:
                        case 6:
                            this.tonePlayer.playTone(1);
                            return;
                        default:
                            this.scanData = null;
                            this.tonePlayer.playTone(0);
                            return;
                    }
                }
                break;
            case 2:
                // Failure leaves a one-byte placeholder rather than null, so menu 11 offers camera
                // start instead of snapshot, while status 4 suppresses goto and the message.
                this.scanData = new byte[1];
                this.scanStatus = 4;
                this.scanCanvas.setScanState(12);
                if (getConfig().getAudioMode() == 1) 
                    this.tonePlayer.playTone(0);
                break;
            case 4:
                return;
            case 7:
                this.scanCanvas.setScanState(15);
                return;
            case 8:
                PixelImage image = (PixelImage) data;
                this.scanCanvas.setImage((Image) image.getImage());
                return;
        }
    }
    
    /**
     * Returns true when the error has been fully dealt with here. Cases 4, 5 and 8 only reset the
     * default command and state to manual entry and return false, leaving the rest to the caller.
     */
    public final boolean handleError(int error)
    {
        boolean flag = false;
        
        switch (error) {
            // Without camera support, the screen switches to manual code entry, runs that command
            // at once, and then shows the error.
            case 0:
                defaultCommand = enterCodeCommand;
                this.state = 0;
                handleCommand(defaultCommand, this.state);
                showError(null, getString("no_cam_support"));
                break;
            case 1:
                showCommandAlert(null, getString("snapshot_security_failure"), this, detectorCommand);
                flag = true;
                break;
            case 2:
                // Case 2 brings the canvas to the front and then falls through to case 3, which
                // only reports the error as handled.
                Display.getDisplay(this.midlet).setCurrent(this.scanCanvas);
            case 3:
                flag = true;
                break;
            case 8:
                // After the memory message, case 8 falls through to the manual-entry reset of
                // cases 4 and 5.
                showError(null, "no memory!");
            case 4:
            case 5:
                defaultCommand = enterCodeCommand;
                this.state = 0;
                break;
            case 6:
                // Platform 3 gets a dedicated message whose alert leads to exit; every other
                // platform gets an alert leading back to the detector.
                if (getPlatformId() == 3) {
                    showCommandAlert(getString("failure_sebrowser"), getString("snapshot_sebrowser_failure"), this, exitCommand);
                    flag = true;
                    break;
                }
                showCommandAlert("error", getString("ECvSnapshotFail"), this, detectorCommand);
                flag = true;
                break;
            case 7:
                defaultCommand = enterCodeCommand;
                this.state = 0;
                showError(null, getString("Impossible to Start"));
                flag = true;
                break;
            case 9:
                Display.getDisplay(this.midlet).setCurrent(this.scanCanvas);
                // Sends calibrateCommand through the canvas's own command handler as though the
                // user had chosen it.
                this.scanCanvas.commandAction(calibrateCommand, null);
                flag = true;
                break;
            case 10:
                // Reruns the current default command, using the screen state as the menu item.
                handleCommand(defaultCommand, this.state);
                flag = true;
                break;
        }
        return flag;
    }
    
    /**
     * Stops the preview, wraps the bytes as a PixelImage and decodes it at the canvas's view
     * width. Null data is reported as a failed scan through event 2. The return value is 0 on both
     * paths.
     */
    public final int loadImage(byte data[])
    {
        this.snapshotController.stopCamera();
        
        if (this.snapshotController != null && this.scanCanvas != null && data != null) {
            PixelImage image = new PixelImage(data, false);
            this.snapshotController.saveSnapshot(image, this.scanCanvas.getViewWidth());
            return 0;
        }
        handleEvent((byte) 2, null);
        
        return 0;
    }
    
    public final Object getScanCanvas()
    {
        return this.scanCanvas;
    }

    /**
     * Action 2 reapplies the session's autofocus setting to the camera and reports true even when
     * no controller exists.
     */
    public final boolean checkFeature(int action)
    {
        switch (action) {
            case 2:
                if (this.snapshotController != null)
                    this.snapshotController.setAutoFocus(this.snapshotController.getSession().getAutoFocus());
                return true;
        }
        return super.checkFeature(action);
    }
    
    /**
     * Only when the base class did not handle the event does a type-2 record repaint the canvas,
     * and only while the canvas is shown.
     */
    public final boolean handleRecordEvent(int type, RecordEntry record)
    {
        if (!super.handleRecordEvent(type, record) && record.getType() == 2 && this.scanCanvas.isShown()) {
            this.scanCanvas.repaintContent();
            return true;
        }
        return false;
    }
}
