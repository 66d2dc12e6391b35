package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form implements CommandListener 
{

	private final Navigable owner;

	public AboutForm ( Navigable owner )
	{
		super ( owner.getString ( "about_command" ) );

		this.owner = owner;

		setCommandListener ( this );

		addCommand ( BaseScreen.licenceCommand );
		addCommand ( BaseScreen.backCommand );

		// The owner's icon must be available here, because its image is cast straight to an LCDUI
		// Image for the centred item.
		ImageItem imageLabel = new ImageItem ( null, ( Image ) owner.getAppIcon().getImage(), Item.LAYOUT_CENTER, null );
		append ( imageLabel );
		append ( "\n" );

		byte[] versionBytes = owner.getAppVersionBytes();
		String subversion = versionBytes[ 0 ] + "." + versionBytes[ 1 ] + "." + versionBytes[ 2 ] + "." + owner.getCustomizationVersion();

		StringItem version = new StringItem ( owner.getString ( "qtn_app_caption_string" ), " v" + subversion + "-" + owner.getStoredVersion() );
		version.setLayout ( Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER );
		append ( version );
		
		StringItem copyright = new StringItem ( null, "\u00A9 Example Corp 2006" );
		copyright.setFont ( Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
		copyright.setLayout ( Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER );
		append ( copyright );
		append ( "\n" );

		String mac = null;
		StringBuffer buffer = new StringBuffer();

		// group the key in blocks of 5 characters, 20 characters per line
		if ( ( mac = owner.getDeviceKey() ) != null )
		{
			int i;
			// Walking backwards and inserting at the front keeps i equal to each character's index
			// in the key. So a space goes before indexes 5, 10, 15, 25 and so on, and a newline
			// before 0, 20, 40. Example: "ABCDEFGHIJKL" gives "\nABCDE FGHIJ KL", and a null key
			// leaves the text empty.
			for ( i = mac.length() - 1; i >= 0; i-- )
			{
				buffer.insert ( 0, mac.charAt ( i ) );
				if ( i % 5 == 0 && i % 20 != 0 )
				{
					buffer.insert ( 0, ' ' );
				}
				if ( i % 20 == 0 )
				{
					buffer.insert ( 0, '\n' );
				}
			}
		}

		StringItem macLabel = new StringItem ( owner.getString ( "id_ma" ), buffer.toString() );
		macLabel.setFont ( Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		macLabel.setLayout ( Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER );
		append ( macLabel );

		StringItem idLabel = new StringItem ( owner.getString ( "device_id" ), owner.getPlatformName() );
		idLabel.setFont ( Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		idLabel.setLayout ( Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER );
		append ( idLabel );
	}

	public final void commandAction ( Command command, Displayable displayable )
	{
		owner.handleCommand ( command, (byte) 4 );
	}
}
