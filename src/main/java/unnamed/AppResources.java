/*
 * Base class that answers device and app queries for the screens: platform detection from system
 * properties, default file folders, locale, version and device identifiers, resource loading, and
 * routing of fetched record results. Most instance lookups delegate to the protected
 * BookmarkManager store. While store is unset they return a neutral value instead: null, 0, -1,
 * false, or the key itself for getString. Subclasses supply app properties, URL opening, image
 * loading, screen metrics and the info and error dialogs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AppResources 
{

	protected BookmarkManager store;
	protected InputForm inputForm;	
	protected final byte[] helpUrl = { -127, 1, -23, 43, 32,  0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0 };
	protected final byte[] friendUrl = { -127, 1, -23, 43, 32,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	protected static String licenceUrl = "http://www.licence-server.example/licence.aspx?c=";

	protected abstract String getAppProperty(String key);
	protected abstract boolean openUrl(String url);
	protected abstract PixelImage loadImage(String path);
	public abstract int getIconSize();
	public abstract int getHeight();
	public abstract void showInfo(String title, String message);
	public abstract void showError(String title, String message);

	/**
	 * Maps microedition.platform to a small id. The part before any '/' is lowercased and matched
	 * by prefix against three vendor names (ids 3, 2, 4). Then the full string is tested,
	 * case-sensitively, for an SDK suffix (1) and two vendor prefixes (5, 6). A value containing
	 * j2me gives 4 only when device.model is set. Anything else, including a missing property read
	 * as UNKNOWN, gives 0. Earlier tests win, so the order of the branches matters.
	 */
	public final int getPlatformId()
	{
		String platform = null;
		if ( System.getProperty ( "microedition.platform" ) != null ) 
		{
			platform = System.getProperty ( "microedition.platform" );
		} 
		else 
		{
			platform = "UNKNOWN";
		}

		String name = platform;
		int indexOfSlash = platform.indexOf('/');
		if ( indexOfSlash != -1 ) 
		{
			name = platform.substring ( 0, indexOfSlash );
		}

		String lowerName = name.toLowerCase();

		int platformId = 0;

		if ( lowerName.startsWith("sonye" ) ) 
		{
  			platformId = 3;
		} 
		else if ( lowerName.startsWith("nokia" ) ) 
		{
			platformId = 2;
		} 
		else if ( lowerName.startsWith("motorola" ) ) 
		{
			platformId = 4;
		} 
		else if ( platform.endsWith ( "JAVASDK" ) ) 
		{
			platformId = 1;
		} 
		else if ( platform.startsWith ( "RIM" ) ) 
		{
			platformId = 5;
		}  
		else if ( platform.startsWith ( "SANSUNG" ) ) 
		{
			platformId = 6;
		} 
		else if (  (lowerName.equals("j2me")) || (platform.toLowerCase().indexOf("j2me") != -1)) 
		{
			if(System.getProperty("device.model") != null)
				platformId = 4; 		
		}
		
		return platformId;
	}

	public final String getDefaultFolder()
	{
		
		// Ids 2 and 6 prefer the fileconn.dir.photos property and fall back to a fixed path; id 0
		// and any unlisted id reach the same root as id 1 after the switch.
		switch ( getPlatformId() )
		{
			case 1:
				return  "file:///root1/";
			case 2:
			    String nproperty = System.getProperty("fileconn.dir.photos");
			    if ( nproperty == null )
			    	nproperty = "file:///c:/predefgalleries/images/";
			    return nproperty;
			case 3:
				return  "file:///c:/other/";		
			case 4:		
				return  "file:///a/mobile/vidoes/";
			case 5:
				return  "file:///store/home/user/pictures/";
			case 6 :
				String property = System.getProperty("fileconn.dir.photos");
			    if ( property == null )
				    property = "file:///Photo/";
			    return property;
		}
	
		return "file:///root1/";
			
	}
	
	public static String getLocaleCode() 
	{
		String code = System.getProperty("microedition.locale");
		if (code == null)
		{
			code = "en";
		}
		// Keeps only the language part, e.g. "en-US" becomes "en"; a missing property yields "en".
		return code.toLowerCase().substring(0, 2);
	}

	/**
	 * Unlike getPlatformId, this swaps in device.model only when the platform is exactly "j2me",
	 * then cuts at the first '/'. For example, "X123/1.0" gives "X123", and a missing property
	 * gives "Unknown".
	 */
	public final String getPlatformName()
	{
		String platform = System.getProperty ( "microedition.platform" );

		if ( platform == null )
		{
			return "Unknown";
		}

		if ( platform.equals("j2me") ) 
		{
			String newName = null;
			if ( ( newName = System.getProperty ( "device.model" ) ) != null ) 
			{
				platform = newName;
			}
		}

		int indexOfSlash = platform.indexOf('/');
		if ( indexOfSlash != -1 ) 
		{
			platform = platform.substring ( 0, indexOfSlash );
		}

		return platform;
	}

	public final String getDeviceKey()
	{
		if ( store == null )
		{
			return null;
		}
		else
		{
			return store.getSessionId();
		}
	}

	public final byte getCustomizationVersion()
	{
		// A missing property gives 0; the parsed int is narrowed to a byte, so values above 127
		// wrap, and non-numeric text throws NumberFormatException.
		String customization = getAppProperty ( "CustomizationVersion" );
		if ( customization == null ) 
		{
			return 0;
		} 
		else 
		{
			return (byte) Integer.parseInt ( customization );
		}
	}

	public final byte getStoredVersion()
	{
		if ( store == null )
		{
			return 0;
		}
		else
		{
			return store.getPlatformCode();
		}
	}

	public final PixelImage getAppIcon()
	{
		if ( store == null )
		{
			return null;
		}
		else
		{
			return store.getAppIcon();
		}
	}

	public final int splitCode ( byte[] code, StringBuffer sb, StringBuffer sb2 )
	{
		if ( store == null )
		{
			return -1;
		}
		else
		{
			return store.splitCode ( code, sb, sb2 );
		}
	}

	public final String findName(byte[] code)
	{
		if ( store == null )
		{
			return null;
		}
		else
		{
			return store.findName(code);
		}
	}

	/**
	 * Without a store the key itself is returned, so text shown before the store is assigned
	 * appears as raw keys such as "about_command".
	 */
	public final String getString ( String str )
	{
		if ( store == null ) 
		{
			return str;
		} 
		else 
		{
			return store.localize ( str );
		}
	}

	public final byte[][] getDefaultBookmarks()
	{
		if ( store == null ) 
		{
			return null;
		} 
		else 
		{
			return store.getDefaultBookmarks();
		}
	}

	public final byte[] readResource ( String resource )
	{
		// Names without a leading '/' are made absolute so getResourceAsStream resolves them from
		// the classpath root.
		if ( resource.charAt ( 0 ) != '/' ) 
		{
			resource = '/' + resource;
		} 

		byte[] returnValue = null;
		InputStream is = null;
		
		if ( (is = AppResources.class.getResourceAsStream ( resource ) ) != null ) 
		{
			try 
			{
				// Read to the end: available() and one read may each cover only part of it.
				ByteArrayOutputStream bos = new ByteArrayOutputStream ( is.available() );
				byte[] buffer = new byte[1024];
				int n;
				while ( ( n = is.read ( buffer ) ) != -1 )
					bos.write ( buffer, 0, n );
				// Only a read that completes sets the result; an IOException partway leaves
				// returnValue null, as does a resource that is not found.
				returnValue = bos.toByteArray();
			} 
			catch ( IOException ioe ) 
			{
			} 
			finally 
			{
				try 
				{
					if ( is != null )
						is.close();
				} 
				catch ( Exception e ){ }

				is = null;
				// The stream is closed and a collection requested whether or not the read
				// succeeded.
				System.gc();
			}
		}

		return returnValue;
	} 

	public final int registerImage ( byte[] image )
	{
		if ( store == null ) 
		{
			return -1;
		} 
		else  
		{
			return store.registerImage ( image );
		}
	}

	/**
	 * Splits MIDlet-Version from the right. Each pass parses the text after the last dot and then
	 * cuts it off, e.g. "1.4.12" gives {1, 4, 12}; a missing micro part is 0, so "1.0" gives
	 * {1, 0, 0}. Parts above 127 wrap, and a non-numeric part throws.
	 */
	public final byte[] getAppVersionBytes()
	{
		byte[] returnBuffer = new byte[3];

		String version = getAppProperty ( "MIDlet-Version" );

		if ( version != null )
		{
			StringBuffer sb = new StringBuffer ( version );
			if ( version.indexOf ( '.' ) == version.lastIndexOf ( '.' ) )
				sb.append ( ".0" );

			for ( int i = returnBuffer.length - 1; i >= 0; i-- )
			{
				String tempStr = sb.toString();
				int lastDotIndex = tempStr.lastIndexOf('.');

				// Parses the text after the last dot; once no dot is left, lastDotIndex is -1 and
				// the whole remaining text is parsed.
				returnBuffer [ i ] = (byte) Integer.parseInt ( tempStr.substring ( lastDotIndex + 1 ) );
				if ( lastDotIndex != -1 ) 
					sb.delete ( lastDotIndex, sb.length() );
			}
		}
		else
		{
			// fallback version 2.2.0
			returnBuffer [ 0 ] = 2;
			returnBuffer [ 1 ] = 2;
			returnBuffer [ 2 ] = 0;
		}
		return returnBuffer;
	}

	/**
	 * Builds a 20-byte id. The first IMEI property that is set wins, and any prefix up to its
	 * first space is dropped. With none set, it uses the last 12 characters of the platform name
	 * plus the current time in milliseconds, so that fallback differs between calls. The result is
	 * padded with '*' or cut to 20 characters, e.g. a 15-digit value gains five '*'. It is then
	 * encoded with the platform's default charset.
	 */
	public final byte[] getDeviceIdBytes()
	{
		String deviceId = null;

		if ( ( deviceId = System.getProperty ( "com.sonyericsson.imei" ) ) != null ) 
		{
		} 
		else if ( ( deviceId = System.getProperty ( "com.nokia.mid.imei" ) ) != null ) 
		{
		} 
		else if ( ( deviceId = System.getProperty ( "phone.imei" ) ) != null ) 
		{
		} 
		else if ( ( deviceId = System.getProperty ( "com.nokia.IMEI" ) ) != null ) 
		{
		} 
		else if ( ( deviceId = System.getProperty ( "IMEI" ) ) != null ) 
		{
		}
		if ( deviceId != null ) 
		{
			int spaceIndex = deviceId.indexOf(' ');
			if ( spaceIndex != -1 ) 
			{
				deviceId = deviceId.substring ( spaceIndex + 1 );
			}
		}
		else 
		{
			String platformName = getPlatformName();
			if ( platformName.length() > 12 ) 
			{
				platformName = platformName.substring ( platformName.length() - 12 );
			}
			deviceId = platformName + System.currentTimeMillis();
		}

		// pad or cut to exactly 20 characters
		if ( deviceId.length() > 20 ) 
		{
			deviceId = deviceId.substring ( 0, 20 );
		} 
		else 
		{
			while ( deviceId.length() < 20 ) 
			{
				deviceId += "*";
			}
		}

		return deviceId.getBytes();
	}

	public final BookmarkManager getStore()
	{
		if ( store == null )
		{
			return null;
		}
		else
		{
			return store;
		}
	}

	public final String getDefaultKeyword()
	{
		if ( store == null )
		{
			return null;
		}
		else
		{
			return store.getDefaultKeyword();
		}
	}

	public final boolean setOption ( int code, byte value )
	{
		if ( store == null )
		{
			return false;
		}
		else
		{
			return store.setOption ( code, value );
		}
	}

	public final SettingsStore getConfig()
	{
		if ( store == null ) 
		{
			return null;
		} 
		else
		{
			// Returns the store's session settings object, which checkFeature also reads for the
			// connection mode.
			return store.getSession();
		}
	}

	/**
	 * Only feature 0 is recognised. It is true only when the session's connection mode is 1 and
	 * sendAll returns true. It also requires getSession() to be non-null.
	 */
	public boolean checkFeature ( int feature ) 
	{
		switch ( feature )
		{
			case 0 :
			{
				if ( store == null ) 
				{
					return false;
				} 
				else 
				{
					if ( store.getSession().getConnectionMode() == 1 ) 
					{
						if ( store.sendAll() ) 
						{
							return true;
						} 
						else 
						{
							return false;
						}
					} 
					else 
					{
						return false;
					}
				}
			}
		}
		return false;	
	}

	/**
	 * Dispatches a finished record on its type (0, 1 or 2) and the command id. For command 0, a
	 * payload with content type "cvma/title+png" is registered as an image, and its id (otherwise
	 * 0) is saved with the entry's data and title. It goes into the bookmarks, the history or the
	 * scans, and only this path returns true. Other ids show errors for type 0, record a failed
	 * scan for type 2, or, for id 8 on type 2, report pending changes; type 1 ignores them. The
	 * paths that use store need it set.
	 */
	public boolean handleRecordEvent ( int commandId, RecordEntry entry )
	{
		boolean isCaptured = false;

		switch ( entry.getType() )
		{
			case 0:
				{
					switch ( commandId )
					{
						case 0:
							{
								int imageId = 0;
								if ( entry.getContentType().compareTo("cvma/title+png") == 0 )
								{
									imageId = store.registerImage ( entry.getPayload() );
								}
								store.updateBookmark(entry.getData(), entry.getTitle(), imageId);
								isCaptured = true;
							}
							break;

						case 1:
						case 2:
						case 3:
						case 4:
							{
								showError(getString("failure"), getString("wrong_fetch_msg"));
							}
							break;

						case 6:
						case 7:
							{
								showError(getString("failure"), getString("impossible_fetch_msg"));
							}
							break;
					}
				}
				break;

			case 1:
				{
					switch ( commandId )
					{
						case 0:
							{
								int imageId = 0;
								if ( entry.getContentType().compareTo("cvma/title+png") == 0 )
								{
									imageId = store.registerImage ( entry.getPayload() );
								}
								store.updateHistory(entry.getData(), entry.getTitle(), imageId);
								isCaptured = true;
							}
							break;
					}
				}
				break;

			case 2:
				{
					switch ( commandId )
					{
						case 0 :
							{
								int imageId = 0;
								if ( entry.getContentType().compareTo("cvma/title+png") == 0 )
								{
									imageId = store.registerImage ( entry.getPayload() );
								}

								store.updateScan ( entry.getData(), entry.getTitle(), imageId, true );
								isCaptured = true;
							}
							break;

						case 1 :
						case 2 :
						case 3 :
						case 4 :
						case 6 :
						case 7 :
							{
								// A failed fetch still records the scan, with no title, image id 0
								// and the false flag.
								store.updateScan(entry.getData(), null, 0, false);
							}
							break;

						case 8 :
							{
								if ( store.hasChanges() )
								{
									showInfo(getString("failure"), getString("wrong_scan_report_msg"));
								}
							}
							break;
					}
				}
		}

		return isCaptured;
	}
	
}
