/*
 * Holds one header record of unrecognized type as raw bytes, so it can be written back unchanged
 * with the type and size it was read with.
 */
package net.allenia.safewallet;

import java.io.IOException;

public class CUnknownObject extends CBaseObject
{
	int		m_nType ;
	byte[]	m_Buffer ;

	@Override
	public int getType()
	{
		return m_nType ;
	}
	
	@Override
	public int getSize()
	{
		return m_Buffer.length ;
	}
	
	public byte[] getData()
	{
		return m_Buffer;
	}

	public CUnknownObject(CswDataInputStream iSwStream, CObjectHeader oHeader) throws IOException
	{
		m_nType = oHeader.getType() ;
		m_Buffer = new byte[oHeader.getSize()] ;
		// Reads exactly the number of bytes the header declares, which leaves the stream at the
		// next record.
		iSwStream.readFully(m_Buffer, 0, m_Buffer.length) ;
	}

	public void WriteToStream(CswDataOutputStream oSwStream) throws IOException
	{
		CObjectHeader oHeader = new CObjectHeader(getSize(), getType()) ;
		oHeader.SaveToFile(oSwStream) ;
		oSwStream.write(m_Buffer) ;
		oSwStream.flush() ;
	}
}
