/*
 * Full-screen canvas that shows one code, rendered by a CodeView built from the owner's store, the
 * name and the data at the canvas size, and drawn centred. Its commands and the keys it maps all
 * reach the owner through handleCommand, tagged with screen code 7.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PreviewCanvas extends Canvas implements CommandListener 
{

	private final CodeProvider owner;
	private final CodeView renderer;

	public PreviewCanvas ( CodeProvider owner, String name, byte[] data ) 
	{
		super();

		this.owner = owner;

		renderer = new CodeView ( owner.getStore(), 2, data, name, getWidth(), getHeight() );

		addCommand ( BaseScreen.gotoCommand );
		addCommand ( BaseScreen.backCommand );
		setCommandListener ( this );
	}

	public final void commandAction ( Command command, Displayable displayable ) 
	{
		owner.handleCommand ( command, (byte) 7 );
	}

	protected final void sizeChanged ( int width, int height )
	{
		// Keeps the rendered image in step with the new canvas size, so paint still centres an
		// image that fits.
		renderer.resize ( width, height );
	}

	protected final synchronized void paint ( Graphics graphics )
	{
		graphics.drawImage ( renderer.getImage(), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER );
	}

	/**
	 * Beyond key 5, game actions UP and LEFT move up, RIGHT and DOWN move down, and FIRE goes
	 * back. The default key handling still runs afterwards.
	 */
	protected final void keyPressed ( int keyCode ) 
	{
		if ( keyCode == KEY_NUM5 ) 
		{
			commandAction ( BaseScreen.gotoCommand, null );
		} 
		else 
		{
			switch ( getGameAction ( keyCode ) ) 
			{
				case UP:
				case LEFT:
					commandAction ( BaseScreen.moveUpCommand, null );
					break;

				case RIGHT:
				case DOWN:
					commandAction ( BaseScreen.moveDownCommand, null );
					break;

				case FIRE:
					commandAction ( BaseScreen.backCommand, null );
					break;
			}
		}

		// Runs for every key, whether or not one of the branches above already acted on it.
		super.keyPressed ( keyCode );
	}

}
