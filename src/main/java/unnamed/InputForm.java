package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Title form for saving and renaming. Save and cancel go to the owner in state 10; the kind tells
 * it which screen opened the form (0 entry form, 1 rename, 2 history, 3 scan list, 11 camera).
 */
public final class InputForm extends TextBox implements CommandListener {

    private final BaseScreen owner;
    private final byte kind;

    public InputForm(BaseScreen owner, Object item, String title, String text, byte kind) {
        super(title, text, Math.max(64, text == null ? 0 : text.length()), TextField.ANY);
        this.owner = owner;
        this.kind = kind;
        addCommand(BaseScreen.saveCommand);
        addCommand(BaseScreen.cancelCommand);
        setCommandListener(this);
    }

    public final String getText() {
        return getString();
    }

    public final byte getKind() {
        return kind;
    }

    public final void commandAction(Command cmd, Displayable d) {
        owner.handleCommand(cmd, (byte) 10);
    }
}
