/*
 * Holds one saved entry, with its data key, creation timestamp, name, image id, status, flags,
 * size and position, and converts it to and from a binary record. Equality and hash rest only on
 * the timestamp and data, so renaming, re-imaging or moving an entry keeps it equal. Name, image
 * id, status and position have setters; data, timestamp, flags and size are fixed at construction.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Bookmark 
{

	private final byte [] data;
	private final long timestamp;

	private final int flags;
	private final int size;

	private String name;
	private int imageId;
	private int status;
	private int position;

	public Bookmark ( byte[]data, long timestamp, int flags, int size, String name, int imageId, int status, int position ) 
	{
		// The caller's array is kept as is, and getData hands back the same array.
		this.data = data;
		this.timestamp = timestamp;

		this.flags = flags;
		this.size = size;

		this.name = name;
		this.imageId = imageId;
		this.status = status;
		this.position = position;
	}

	/**
	 * Reads the layout toBytes writes: 16 data bytes, a long timestamp, a UTF name, then the
	 * image id, status, flags, size and position ints. Data of any length other than 16 breaks the
	 * round trip. Returns null when the content ends early.
	 */
	public static Bookmark fromBytes ( byte[] content ) 
	{
		Bookmark bk = null;
		DataInputStream dis = new DataInputStream ( new ByteArrayInputStream ( content ) );

		try
		{
			byte bytes[] = new byte [ 16 ];
			dis.read ( bytes, 0, 16 );

			long timestamp = dis.readLong();

			String name = dis.readUTF();
			int imageId = dis.readInt(); 
			int status = dis.readInt();
			int flags = dis.readInt();
			int size = dis.readInt();
			int position = dis.readInt();
			bk = new Bookmark ( bytes, timestamp, flags, size, name, imageId, status, position );
		}
		catch ( IOException e ) 
		{
		} 
		finally 
		{
			try 
			{
				dis.close();
			} 
			catch ( IOException e ) 
			{
			}
		}

	return bk;
	}

	public Bookmark ( String name, byte[] data, int imageId, int status ) 
	{
		this ( data, System.currentTimeMillis(), 0, 2, name, imageId, status, -1 );
	}

	/**
	 * Convenience constructors use the current time, flags 0, size 2 and position -1.
	 */
	public Bookmark ( String name, byte[] data, int status ) 
	{
		this ( data, System.currentTimeMillis(), 0, 2, name, 0, status, -1 );
	}

	/**
	 * Name followed by the data in lowercase hex, two digits per byte; data {0x1f, -1} prints as
	 * "name 1fff".
	 */
	public final String toString() 
	{
		return name + " " + toHex();
	}

	/**
	 * Only the timestamp and the data bytes count toward equality; name, image id, status and
	 * position are ignored.
	 */
	public final boolean equals ( Object other ) 
	{
		boolean isSame = true;
		if ( ! (other instanceof Bookmark) ) 
		{
			isSame = false;
		}
		else 
		{
			Bookmark that = (Bookmark) other;
			if (this.timestamp != that.timestamp) 
			{
				isSame = false;
			}
			else 
			{
				if ( this.data.length == that.data.length ) 
				{
		                	for ( int i = 0, n = this.data.length; i < n; ++i ) 
						{
						if (this.data[i] != that.data[i]) 
						{
			                    		isSame = false;
			                    		break;
						}
					}
				} 
				else 
				{
					isSame = false;
				}
			}
		}
		return isSame;
	}

	/**
	 * From the timestamp and the data bytes, as equals compares them.
	 */
	public final int hashCode()
	{
		// Folds the 64-bit timestamp into 32 bits, then mixes in each byte with factor 31; bytes
		// are signed, so 0xff adds -1.
		int hash = (int) ( timestamp ^ ( timestamp >>> 32 ) );
		for ( int i = 0, n = data.length; i < n; ++i )
		{
			hash = 31 * hash + data[i];
		}
		return hash;
	}

	/**
	 * Expects a nibble from 0 to 15; 10 to 15 map to 'a' to 'f'.
	 */
	private static final char hexChar ( int b ) 
	{
		if ( 0 <= b && b <= 9 ) 
		{
			return (char) ( '0' + b );
		} 
		else 
		{
			return (char) ( 'a' + ( b - 10 ) );
		}
	}

	private String toHex() 
	{
        	StringBuffer sb = new StringBuffer();
        	for ( int i = 0, n = data.length; i < n; i++ ) 
		{
			sb.append ( hexChar ( ( data[i] >>> 4 ) & 0x0f ) );
			sb.append ( hexChar ( data[i] & 0x0f ) );
		}
        	return sb.toString();
	}

	public final byte[] toBytes()
	{
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;

		byte[] rc = new byte[0];
		
		try 
		{
			// 16 (Data) + 8 (Long) + utf () + 4 (Image id) + 4 (Status) + 4
			// (Flags) + 4 (Size) + 4 (Position)
			bos = new ByteArrayOutputStream ( 108 );
			dos = new DataOutputStream ( bos );

			dos.write ( data );
			dos.writeLong ( timestamp );

			// writeUTF puts a two-byte length before the name, so the record length varies and
			// fromBytes must read the fields in this exact order.
			dos.writeUTF ( name );
			dos.writeInt ( imageId ); 	
			dos.writeInt ( status );
			dos.writeInt ( flags );
			dos.writeInt ( size );
			dos.writeInt ( position );

			rc = bos.toByteArray();
		}
		catch ( IOException e )
		{
			// On a write failure callers receive null rather than an empty array.
			rc = null;
		}
		finally 
		{
			try 
			{
				dos.flush();
				dos.close();
			} 
			catch ( Exception e ) 
			{
			}

			try 
			{
				bos.flush();
				bos.close();
			}
			catch ( Exception e )
			{
			}
		}

		return rc;
	}

	public final byte[] getData()
	{
		return data;
	}

	public final int getStatus() 
	{
		return status;
	}

	public final void setStatus ( int status )
	{
		this.status = status;
	}

	public final int getImageId()
	{
		return imageId;
	}

	public final void setImageId ( int imageId )
	{
		this.imageId = imageId;
	}

	public final String getName() 
	{
		return name;
	}

	public final void setName ( String name ) 
	{
		this.name = name;
	}

	public final int getSize() 
	{ 
		return size;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final int getPosition()
	{
		return position;
	}

	public final void setPosition ( int position )
	{
		this.position = position;
	} 

}
