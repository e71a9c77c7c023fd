/*
 * An eight-byte record prefix made of two little-endian ints, the payload size and then the type
 * code, read and written in that order. The size counts only the payload, not the header: a GUID
 * record is a (16, botGuid) header followed by 16 bytes.
 */
package net.allenia.safewallet;

import java.io.IOException;

public class CObjectHeader
{
	static public final int OBJECT_HEADER_SIZE = 8;

	private int m_nSize;
	private int m_nType;

	public int getSize()
	{
		return m_nSize;
	}

	public int getType()
	{
		return m_nType;
	}

	static public CObjectHeader LoadFromStream(CswDataInputStream swiStream) throws IOException
	{
		int nSize = swiStream.readLEInt();
		int nType = swiStream.readLEInt();

		return new CObjectHeader(nSize, nType);
	}

	public CObjectHeader(int nSize, int nType)
	{
		m_nSize = nSize;
		m_nType = nType;
	}

	public void SaveToFile(CswDataOutputStream swoStream) throws IOException
	{
		swoStream.writeLEInt(m_nSize);
		swoStream.writeLEInt(m_nType);
	}

}
