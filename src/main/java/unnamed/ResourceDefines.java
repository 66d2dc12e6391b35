/*
 * Keeps one shared table of text resources and reads simple key-value resource files from the
 * classpath. load() fills the table with unparsed string values, replacing it only when the path
 * changes, and getString or getStringOrNull look keys up there. The typed getters skip the table
 * and reparse the named file on every call, converting the first matching entry to an Integer, a
 * byte[][] or a String. Both paths split lines with readEntry, so the file format is the same.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceDefines
{
	/**
	 * Created on first getInstance and dropped by reset.
	 */
	private static ResourceDefines instance = null;
	private static String COMMENT_PREFIX = "//";
	private static String DEFINE_PREFIX = "#define ";
	/**
	 * Path last given to load; it starts empty, so the first load also drops entries added by
	 * put().
	 */
	private String currentPath = "";
	private Hashtable values;

	public static final ResourceDefines getInstance()
	{
		if( instance == null )
			instance = new ResourceDefines();
		return instance;
	}

	public static final void reset()
	{
		// Clears before dropping, so code still holding the old instance sees an empty table; the
		// next getInstance builds a fresh one.
		if( instance != null )
			instance.values.clear();
		instance = null;
	}

	private ResourceDefines()
	{
		values = new Hashtable();
	}

	/**
	 * Skips blank and "//" lines and strips an optional "#define " prefix. The key runs up to the
	 * first space and the value, trimmed, follows it. A leading quote and the next quote are
	 * removed from the value.
	 */
	private static boolean readEntry( InputStreamReader ir, StringBuffer key, StringBuffer val )
	{
		StringBuffer sb = new StringBuffer();
		int c=0, space=0;
		key.setLength( 0 );
		val.setLength( 0 );
		do
		{
			try
			{
				String data, tmp;
				// Reads one line and drops carriage returns, so both LF and CRLF endings work.
				while( ( c = ir.read() ) != '\n' && c != -1 )
				{
					if( c != '\r' )
						sb.append( (char) c );
				}
				data = sb.toString().trim();
				if( data.startsWith( DEFINE_PREFIX ) )
					tmp = data.substring( DEFINE_PREFIX.length() ).trim();
				else if( data.length() == 0 || data.startsWith( COMMENT_PREFIX ) )
				{
					// A blank or comment line at end of input ends reading; otherwise the next
					// line is tried.
					if( c == -1 )
						return false;
					sb.setLength( 0 );
					continue;
				}
				else
					tmp = data;
				space = tmp.indexOf( ' ' );
				if( space != -1 )
				{
					key.append( tmp.substring( 0, space ).trim() );
					val.append( tmp.substring( space + 1 ).trim() );
					// E.g. #define TITLE "Hello world" gives key TITLE and value Hello world.
					if( val.length() > 0 && val.charAt( 0 ) == '\"' )
					{
						val.deleteCharAt( 0 );
						int i = val.toString().indexOf( '\"' );
						if( i != -1 )
							val.deleteCharAt( i );
					}
					sb.setLength( 0 );
					// A last line without a newline still returns its entry here; the next call
					// reads end of input at once and returns false.
					return true;
				}
				// A line without a space holds no entry and is dropped.
				sb.setLength( 0 );
			}
			catch( IOException e )
			{
				return false;
			}
		}
		while( ( c != -1 ) );
		return false;
	}

	/**
	 * A brace means byte arrays of hex entries: one brace gives one array, while with several the
	 * first is taken as the outer brace, so {{0x01,0x02},{0x03}} yields {1,2} and {3}. Each entry
	 * runs from after 0x to the next comma or closing brace and is cast to byte, so 0xFF becomes
	 * -1. Otherwise a decimal integer becomes an Integer, and anything else a String with one pair
	 * of quotes removed.
	 */
	private static Object parseValue( String val )
	{
		int arrOffset = val.indexOf( '{' );
		if( arrOffset != -1 )
		{
			byte[][] bys;
			int bycount = 0;
			if( arrOffset == val.lastIndexOf( '{' ) )
				bycount = 1;
			else
			{
				while( ( arrOffset = val.indexOf( '{', arrOffset + 1 ) ) != -1 )
					bycount++;
			}
			final Vector temp = new Vector();
			bys = new byte[bycount][];

			int prevHex = 0;
			int prevCom = 0;
			int prevPar = 0;
			for( int i = 0; i < bys.length; i++ )
			{
				prevHex = val.indexOf( "0x", prevHex );
				int nextHex = prevHex;
				int nextCom = val.indexOf( ',', prevCom );
				int nextPar = val.indexOf( '}', prevPar + 1 );
				while( nextHex != -1 && nextHex < nextPar )
				{
					nextHex += 2;
					// An array's last entry, its first too when it has one, ends at its brace.
					if( nextCom > nextPar || nextCom == -1 )
					{
						nextCom = nextPar;
					}
					String tmp = val.substring( nextHex, nextCom );
					temp.addElement( tmp.trim() );

					nextHex = val.indexOf( "0x", nextHex );
					nextCom++;
					nextCom = val.indexOf( ',', nextCom );
				}
				prevHex = nextHex;
				// The next array's comma search starts at its opening brace, so the comma between
				// arrays is skipped.
				prevCom = val.indexOf( '{', nextPar );
				prevPar = nextPar;
				bys[i] = new byte[temp.size()];
				for( int j = 0; j < temp.size(); j++ )
				{
					String tmp = (String) temp.elementAt( j );
					bys[i][j] = (byte) Integer.parseInt( tmp, 16 );
				}
				temp.removeAllElements();
			}
			return bys;

		}
		else
		{
			try
			{
				Integer i = Integer.valueOf( val );
				return i;
			}
			catch( NumberFormatException e )
			{
			}
			if( val.length() > 0 && val.charAt( 0 ) == '\"' )
			{
				val = val.substring( 1 );
				int i = val.indexOf( '\"' );
				if( i != -1 )
					val = val.substring( 0, i );
			}
		}
		return val;
	}

	/**
	 * The first matching key wins; null when the file is missing or has no such key.
	 */
	private Object findValue( String file, String key )
	{
		Object result, result2 = null, result3 = null;
		InputStream is = null;
		InputStreamReader isr = null;
		try
		{
			is = openResource( file );
			isr = new InputStreamReader( is, "UTF-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			return null;
		}
		catch( IOException e )
		{
			return null;
		}
		result = null;
		StringBuffer k = new StringBuffer();
		StringBuffer v = new StringBuffer();
		while( readEntry( isr, k, v ) )
		{
			if( k.toString().equals( key ) )
			{
				result = parseValue( v.toString() );
				break;
			}
		}
		try
		{
			isr.close();
		}
		catch( IOException e )
		{
		}
		if( is != null )
		{
			try
			{
				is.close();
			}
			catch( IOException e )
			{
			}
		}
		return result;
	}

	private static InputStream openResource( String file ) throws IOException
	{
		// A leading slash makes the name absolute from the classpath root; a missing resource
		// becomes an IOException, so callers never get null.
		InputStream is = null;
		is = ResourceDefines.class.getResourceAsStream( file.charAt( 0 ) == '/' ? file : '/' + file );
		if( is == null )
			throw new IOException();
		return is;
	}

	/**
	 * Entries stored here last until load switches to another path or reset is called.
	 */
	public final void put( String key, Object val )
	{
		values.put( key, val );
	}

	public final void load( String file ) throws IOException
	{
		// Reloading the same file overwrites its keys but keeps entries added by put(). A key
		// repeated in the file keeps its last value, unlike findValue, which stops at the first.
		if( !currentPath.equals( file ) )
			values.clear();
		currentPath = file;
		InputStream is = openResource( file );
		// An empty resource loads nothing, but the table was already cleared above if the path
		// changed.
		if( is == null || is.available() == 0 )
		{
			if( is != null )
				is.close();
			return;
		}
		InputStreamReader isr = new InputStreamReader( is, "UTF-8" );
		StringBuffer k = new StringBuffer();
		StringBuffer v = new StringBuffer();
		while( readEntry( isr, k, v ) )
			values.put( k.toString(), v.toString() );
		try
		{
			isr.close();
		}
		catch( IOException e )
		{
		}
		if( is != null )
		{
			try
			{
				is.close();
			}
			catch( IOException e )
			{
			}
		}
	}

	/**
	 * Falls back to the key itself when it is missing or not a String, so an unknown MENU_OK shows
	 * as MENU_OK.
	 */
	public final String getString( String key )
	{
		Object o;
		if( ( o = values.get( key ) ) != null && o instanceof String )
			return ( (String) o );
		return key;
	}

	public final String getStringOrNull( String key )
	{
		Object o;
		if( ( o = values.get( key ) ) != null && o instanceof String )
			return ( (String) o );
		return null;
	}

	public final String getStringResource( String file, String key )
	{
		Object o;
		if( ( o = findValue( file, key ) ) != null && o instanceof String )
			return ( (String) o );
		return null;
	}

	/**
	 * Null when the value parsed as something other than an Integer, e.g. 12a, which stays a
	 * String.
	 */
	public final Integer getIntegerResource( String file, String key )
	{
		Object o;
		if( ( o = findValue( file, key ) ) != null && o instanceof Integer )
			return ( (Integer) o );
		return null;
	}

	public final byte[][] getByteArrays( String file, String key )
	{
		Object o;
		if( ( o = findValue( file, key ) ) != null && o instanceof byte[][] )
			return ( (byte[][]) o );
		return null;
	}


}
