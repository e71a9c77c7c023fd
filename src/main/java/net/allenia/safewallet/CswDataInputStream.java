package net.allenia.safewallet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A DataInputStream with the little-endian reads of the wallet file format: a string is a 4-byte
 * length then its chars, 2 bytes each; a date is 4 bytes of whole seconds.
 */
public class CswDataInputStream extends DataInputStream
{
	public CswDataInputStream(InputStream in)
	{
		super(in) ;
	}

	public int readLEInt() throws IOException
	{
		return Integer.reverseBytes(readInt()) ;
	}

	public long readLELong() throws IOException
	{
		return Long.reverseBytes(readLong()) ;
	}

	public String readString() throws IOException
	{
		int nLength = readLEInt() ;
		char[] chars = new char[nLength] ;
		for ( int i = 0; i < nLength; i++ )
			chars[i] = Character.reverseBytes(readChar()) ;
		return new String(chars) ;
	}

	public Date readDate() throws IOException
	{
		return new Date(readLEInt() * 1000L) ;
	}
}
