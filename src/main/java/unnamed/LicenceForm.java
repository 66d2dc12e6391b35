package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Licence form showing the legal text, with its first link as a separate item.
 */
public final class LicenceForm extends Form implements CommandListener,
        ItemCommandListener {
    private final AppHost owner;

    public LicenceForm(AppHost owner, boolean forAccept) {
        super(owner.getString("licence_commmand"));
        this.owner = owner;
        setCommandListener(this);
        // An accepting form offers full, accept and cancel; a viewing form offers full and back.
        if(forAccept) {
            addCommand(BaseScreen.fullCommand);
            addCommand(BaseScreen.acceptCommand);
            addCommand(BaseScreen.cancelCommand);
        } else {
            addCommand(BaseScreen.fullCommand);
            addCommand(BaseScreen.backCommand);
        }
        StringBuffer buffer = new StringBuffer(owner.getString("legal"));
        String string = buffer.toString();
        int pos  = string.indexOf("http://");
        int end = 0;
        if(pos != -1) {
            append(buffer.toString().substring(0, pos));
            buffer.delete(0, pos);
            end = buffer.toString().indexOf(' ');
            if(end == -1) {
                end = buffer.toString().length();
            }
            string = buffer.toString().substring(0, end);
            StringItem item = new StringItem("", string);
            item.setLayout(Item.LAYOUT_LEFT);
            item.setItemCommandListener(this);
            append(item);
        }
        // With no address, end stays 0, so nothing is deleted and the whole text is appended.
        buffer.delete(0, end);
        append(buffer.toString());
    }

	
	public void commandAction(Command cmd, Displayable displayable) {
		owner.handleCommand(cmd, (byte)9);
	}


	public void commandAction(Command command, Item item) {

    }
}
