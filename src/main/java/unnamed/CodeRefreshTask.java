/*
 * Timer task that keeps CodeEntryForm's image in step with its two text fields. On each tick it
 * does nothing unless the form is shown and either field differs from the values last rendered;
 * otherwise it loads both values into the form's CodeView and sets the new image. When the view's
 * hasData result differs from the form's stored validity, it stores the new value. It then adds or
 * removes the goto, save and, in scan mode 1, scan commands. When data becomes present it also
 * picks the lower field's input constraints, and finally it re-adds the controller's menu items.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.TextField;

final class CodeRefreshTask
  extends TimerTask
{
  private final CodeEntryForm form;
  /**
   * Both start empty, so a first tick with both fields empty skips rendering; getInstance has
   * already drawn that state.
   */
  private String lastText = "";
  private String lastNumeric = "";

  public CodeRefreshTask(final CodeEntryForm form) {
    this.form = form;
  }

  public final void run() {
    if (this.form.isShown() &&
        (!this.lastText.equals(CodeEntryForm.getCodeField(this.form).
                               getString()) ||
         !this.lastNumeric.equals(CodeEntryForm.getNumericField(this.form).
                                  getString())
         )) {
      /* Only refresh when one of the fields has changed. */
      this.lastText = CodeEntryForm.getCodeField(this.form).getString();
      // The values are captured before rendering, so next tick's comparison matches exactly what
      // was drawn.
      this.lastNumeric = CodeEntryForm.getNumericField(this.form).getString();

      CodeEntryForm.getBarcode(this.form).loadCode(this.lastText,
                                                   this.lastNumeric);
      CodeEntryForm.getImageItem(this.form)
        .setImage(CodeEntryForm.getBarcode(this.form).getImage());

      final boolean valid;
      // Commands and constraints are touched only when validity flips, not on every redraw.
      if ((valid = CodeEntryForm.getBarcode(this.form).hasData()) !=
          CodeEntryForm.isValid(this.form)) {
        CodeEntryForm.setValid(this.form, valid);

        if (CodeEntryForm.isValid(this.form)) {
          this.form.addCommand(BaseScreen.gotoCommand);
          this.form.addCommand(BaseScreen.saveUiqCommand);
          if (CodeEntryForm.getController(this.form).
              getConfig().getScanMode() == 1) {
            this.form.addCommand(BaseScreen.scanCommand);
          }

          // Constraints are narrowed only when the store finds a name for the rendered data;
          // otherwise the lower field accepts any text.
          if (CodeEntryForm.getController(this.form).getStore().
              findName(CodeEntryForm.getBarcode(this.form).getData()) != null) {
            // Platform 3 forces phone-number input. Otherwise fewer than 8 characters gives
            // numeric input and anything longer gives free text.
            if (CodeEntryForm.getController(form).getPlatformId() == 3) {
              CodeEntryForm.getNumericField(this.form).
                setConstraints(TextField.PHONENUMBER);
            }  else if (CodeEntryForm.getNumericField(this.form).
                        getString().length() < 8) {
              // With the current text "1234567" (7 characters) NUMERIC is chosen, while "12345678"
              // gets ANY. Under MIDP, setConstraints clears text that does not satisfy the new
              // constraint.
              CodeEntryForm.getNumericField(this.form).
                setConstraints(TextField.NUMERIC);
            }
            else {
              CodeEntryForm.getNumericField(this.form).
                setConstraints(TextField.ANY);
            }
          } else {
            CodeEntryForm.getNumericField(this.form).
              setConstraints(TextField.ANY);
          }

        } else {
          this.form.removeCommand(BaseScreen.gotoCommand);
          this.form.removeCommand(BaseScreen.saveUiqCommand);
          if (CodeEntryForm.getController(form).
              getConfig().getScanMode() == 1)
            this.form.removeCommand(BaseScreen.scanCommand);
        }

        // The menu items are re-added after each flip so the controller's list stays present
        // alongside the data-dependent commands.
        CodeEntryForm.addCommands(this.form,
                                  CodeEntryForm.getController(this.form).
                                  getMenuItems((byte) 0));

      }
    }
  }
}
