/*
 * Writes wallet-file values in little-endian order on top of DataOutputStream, which writes
 * big-endian. Each method byte-swaps the value and passes it to the big-endian writer, so the
 * bytes come out reversed. writeString and writeDate both build on writeLEInt, which mirrors the
 * reads in CswDataInputStream.
 */
package net.allenia.safewallet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * A DataOutputStream with the little-endian writes of the wallet file format, the counterpart of
 * CswDataInputStream.
 */
public class CswDataOutputStream extends DataOutputStream
{
	public CswDataOutputStream(OutputStream out)
	{
		super(out) ;
	}

	public void writeLEInt(int value) throws IOException
	{
		writeInt(Integer.reverseBytes(value)) ;
	}

	public void writeLELong(long value) throws IOException
	{
		writeLong(Long.reverseBytes(value)) ;
	}

	public void writeString(String value) throws IOException
	{
		// The length prefix counts UTF-16 chars, not bytes, and each char then takes 2 bytes, so
		// "Ho" is written as 4 + 4 bytes.
		writeLEInt(value.length()) ;
		for ( int i = 0; i < value.length(); i++ )
			writeChar(Character.reverseBytes(value.charAt(i))) ;
	}

	public void writeDate(Date value) throws IOException
	{
		// Integer division drops the milliseconds, so 1300000000123 ms is written as 1300000000.
		writeLEInt((int) (value.getTime() / 1000)) ;
	}
}
