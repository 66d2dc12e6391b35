/*
 * A form shown as a single shared instance, with a short text field on top, an image of the
 * rendered code in the middle and a longer text field below. getInstance creates the form on first
 * use. On every call it then resets the top field to the controller's default keyword, clears the
 * lower field, renders the image, adds the controller's menu commands for screen 0 and starts a
 * refresh timer. CodeRefreshTask re-renders the image each second and flips the validity flag,
 * reaching the private fields through the static package-level accessors at the bottom. stopTimer
 * ends the refreshing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class CodeEntryForm
  extends Form
  implements CommandListener
{
  private static CodeEntryForm instance;

  private final CodeProvider controller;

  private final TextField codeField, numericField;
  private final ImageItem imageItem;
  private final CodeView barcode;

  private Timer timer;

  /**
   * True while the rendered code has data. It starts false and only CodeRefreshTask changes it,
   * through setValid, at the same moment it adds or removes the commands that depend on data.
   */
  private boolean valid;

  static {
    instance = null;
  }

  /*
   * Regardless of singleton implementation following method is
   * guaranteed to set command list.
   */
  public final static CodeEntryForm getInstance(final CodeProvider controller) {
    // Only the controller from the first call is kept, because later calls reuse the existing
    // instance and ignore their argument.
    if (instance == null) instance = new CodeEntryForm(controller);
    // Resetting both fields and re-rendering here means each fetch shows the default keyword and
    // an empty lower field, discarding earlier input.
    instance.codeField.setString(instance.controller.getDefaultKeyword());
    instance.numericField.setString("");

    instance.barcode.loadCode(instance.codeField.getString(),
                              instance.numericField.getString());
    instance.imageItem.setImage(instance.barcode.getImage());

    // Commands already on the form are not duplicated, since MIDP's addCommand has no effect for a
    // command already added.
    instance.addCommands(instance.controller.getMenuItems((byte) 0));

    instance.startTimer();
    return instance;
  }

  private CodeEntryForm(final CodeProvider controller) {
    super(null);

    this.valid = false;
    this.controller = controller;

    this.codeField = new TextField(null, null, 12,
                                   TextField.NON_PREDICTIVE);
    this.codeField.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_SHRINK|
                             Item.LAYOUT_NEWLINE_AFTER);

    // The image gets the full form width and the form height minus twice the top field's preferred
    // height, leaving room for the two text fields. For example, a height of 320 and a field
    // height of 30 give 260.
    this.barcode = new CodeView(this.controller.getStore(),
                                1,
                                null, null,
                                getWidth(),
                                getHeight() - (this.codeField.
                                               getPreferredHeight() << 1));
    this.imageItem = new ImageItem(null, null,
                                   ImageItem.LAYOUT_CENTER|
                                   ImageItem.LAYOUT_NEWLINE_AFTER,
                                   null, 0);
    this.imageItem.setLayout(ImageItem.LAYOUT_CENTER|
                             ImageItem.LAYOUT_NEWLINE_AFTER);

    this.numericField = new TextField(null, null, 29,
                                      TextField.ANY);
    this.numericField.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_SHRINK|
                                Item.LAYOUT_NEWLINE_AFTER);
    // The input-mode hint only starts entry in Latin digits; the ANY constraint still lets the
    // user type other characters.
    this.numericField.setInitialInputMode("IS_LATIN_DIGITS");

    // Append order fixes the top-to-bottom layout: code field, image, lower field.
    append(this.codeField);
    append(this.imageItem);
    append(this.numericField);

    setCommandListener(this);
  }

  private void addCommands(final Vector commands) {
    if (commands == null) return;

    for (Enumeration e = commands.elements(); e.hasMoreElements();) {
      addCommand((Command) e.nextElement());
    }
  }

  /**
   * The first run comes after one second and then one runs every second. The null check stops
   * repeated getInstance calls from stacking extra timers.
   */
  public final void startTimer() {
    if (this.timer == null) {
      this.timer = new Timer();
      this.timer.schedule(new CodeRefreshTask(this),
                          1000L,
                          1000L);
    }
  }

  public final void stopTimer() {
    if (this.timer != null) {
      // A cancelled Timer cannot schedule again, so the field is cleared to let the next
      // startTimer create a fresh one.
      this.timer.cancel();
      this.timer = null;
    }
  }

  public final byte[] getBarcodeData() {
    return barcode.getData();
  }

  public final void commandAction(final Command cmd, final Displayable d) {
    // Every command goes to the controller with screen id 0, the same id used to fetch this form's
    // menu items; the source displayable is not passed on.
    controller.handleCommand(cmd, (byte) 0);
  }


  /* ------------------------------------------- */

  static TextField getCodeField(final CodeEntryForm form) {
    return form.codeField;
  }

  static TextField getNumericField(final CodeEntryForm form) {
    return form.numericField;
  }

  static CodeView getBarcode(final CodeEntryForm form) {
    return form.barcode;
  }

  static ImageItem getImageItem(final CodeEntryForm form) {
    return form.imageItem;
  }

  static boolean isValid(final CodeEntryForm form) {
    return form.valid;
  }

  static boolean setValid(final CodeEntryForm form, final boolean arg) {
    // Returns the value just assigned.
    return form.valid = arg;
  }

  static CodeProvider getController(final CodeEntryForm form) {
    return form.controller;
  }

  static void addCommands(final CodeEntryForm form, final Vector commands) {
    form.addCommands(commands);
  }
}
