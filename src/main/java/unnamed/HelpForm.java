/*
 * Pages through help screens on a single Form, each page an image resource plus a text fetched
 * from the host by key. Next steps forward and is swapped for Finish on the last page. Back steps
 * back or, before the first page, hands control to the host. Finish and every other command go to
 * the host's handleCommand with screen type 5.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class HelpForm
        extends Form implements CommandListener {

    private final AppHost app;
    private ImageItem imageItem;
    private StringItem textItem;

    private final Command nextCommand;
    private final Command finishCommand;

    /**
     * images and texts are read at the same index, so texts needs at least as many entries as
     * images, and both need at least one.
     */
    private final String[] images;
    private final String[] texts;
    private int index;

    public HelpForm(final AppHost app,
                    final String[] pageImages,
                    final String[] pageTexts) {
        super(app.getString("help_command"));

        super.setCommandListener(this);

        this.imageItem = null;
        this.textItem = null;

        this.index = 0;
        this.app = app;
        this.images = pageImages;
        this.texts = pageTexts;

        this.nextCommand = new Command(app.getString("next_command"), Command.SCREEN, 1);
        this.finishCommand = new Command(app.getString("finish_command"), Command.SCREEN, 1);

        // A single page starts on its last page, so Next is left out.
        if (pageImages.length > 1) {
            super.addCommand(this.nextCommand);
        }

        super.addCommand(BaseScreen.helpOnlineCommand);
        super.addCommand(BaseScreen.backCommand);

        // The items are created empty and filled by showCurrentPage, which the constructor calls
        // last.
        this.imageItem = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, null);
        super.append(imageItem);
        super.append("\n");
        this.textItem = new StringItem("", "");
        super.append(textItem);

        super.setCommandListener(this);
        this.showCurrentPage();
    }

    private void showCurrentPage() {
        try {
            // If the image resource fails to load, the item keeps whatever image it had while the
            // text still changes.
            Image img = Image.createImage(this.images[this.index]);
            this.imageItem.setImage(img);
        } catch (final IOException e) {
            // just ignore
        }

        this.textItem.setText(this.app.getString(texts[this.index]));
    }

    public void commandAction(final Command c, final Displayable d) {

        if (c == this.nextCommand) {

            // Next is present only before the last page, so index stays within the arrays.
            this.index++;

            // Reaching the last page swaps Next for Finish; help and back are removed and added
            // again so they come after Finish.
            if (this.index == this.images.length - 1) {
                super.removeCommand(this.nextCommand);
                super.removeCommand(BaseScreen.helpOnlineCommand);
                super.removeCommand(BaseScreen.backCommand);
                super.addCommand(this.finishCommand);
                super.addCommand(BaseScreen.helpOnlineCommand);
                super.addCommand(BaseScreen.backCommand);
            }

            this.showCurrentPage();
        } else if (c == BaseScreen.backCommand) {

            this.index--;

            // Back from the first page leaves the help through the host, passing the back command
            // itself.
            if (this.index < 0) {
                this.app.handleCommand(c, (byte) 5);
                return;
            }


            // Leaving the last page restores Next ahead of help and back; with one page this is
            // never reached because index drops below zero first.
            if (this.index == this.images.length - 2) {
                super.removeCommand(this.finishCommand);
                super.removeCommand(BaseScreen.helpOnlineCommand);
                super.removeCommand(BaseScreen.backCommand);
                super.addCommand(this.nextCommand);
                super.addCommand(BaseScreen.helpOnlineCommand);
                super.addCommand(BaseScreen.backCommand);
            }

            this.showCurrentPage();
        } else if (c == this.finishCommand) {
            // Finish is reported to the host as back, so it leaves the help the same way.
            this.app.handleCommand(BaseScreen.backCommand, (byte) 5);
        } else {
            // Help online and any other command go straight to the host.
            this.app.handleCommand(c, (byte) 5);
        }
    }

}
