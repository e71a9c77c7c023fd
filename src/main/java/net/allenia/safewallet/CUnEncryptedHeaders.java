/*
 * Holds the wallet headers that are stored unencrypted, including the salt needed to derive the
 * password key. It reads and writes them as a count-prefixed list of typed records. Writing emits
 * the version, a record count, six fixed records and then any records of unrecognized type kept
 * from a load. Reading dispatches on each record's type: it stores the six known kinds and keeps
 * every other record as a CUnknownObject, so those survive a round trip. getNoPassword looks
 * through the kept records for a password-type marker.
 */
package net.allenia.safewallet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * This Object is the object which contains all of the wallet information which is not encrypted. this information include the wallet format version,
 * the last sync date, the salt used for generating the wallet's password key, anything that is not encrypted and needs to be accessible without knowing
 * the wallet's password
 */
public class CUnEncryptedHeaders
{
	int m_nVersion ;
	byte[] m_Guid ;
	java.util.Date m_ModificationDate ;
	String m_sCaption ;
	byte[] m_Salt ;
	boolean m_didPasswordChange ;
	/**
	 * Defaults to a 16-byte array so WriteToStream has a value to write when none is loaded or
	 * passed in.
	 */
	byte[] m_LastViewedGuid = new byte[16];
	/**
	 * Records of unrecognized type, kept in read order and written back after the fixed records.
	 */
	private Vector<CUnknownObject>	unknownHeaderObjects = new Vector<CUnknownObject>() ;

	public CUnEncryptedHeaders()
	{
	}

	public CUnEncryptedHeaders(int version, byte[] guid, java.util.Date modificationDate, String sCaption, byte[] salt, boolean didPasswordChange, byte[] lastViewedGuid,
			Vector<CUnknownObject> unknownHeaderObjects )
	{
		m_nVersion = version ;
		m_Guid = guid ;
		m_ModificationDate = modificationDate ;
		m_sCaption = sCaption ;
		m_Salt = salt ;
		m_didPasswordChange = didPasswordChange ;
		this.unknownHeaderObjects = unknownHeaderObjects ;
		// A null argument keeps the 16-byte default instead of storing null.
		if ( lastViewedGuid != null )
			m_LastViewedGuid = lastViewedGuid;
	}

	public Vector<CUnknownObject> getUnknownHeaderObjects()
	{
		return unknownHeaderObjects ;
	}
	
	public byte[] getLastViewedGuid()
	{
		return m_LastViewedGuid;
	}

	public int getVersion()
	{
		return m_nVersion ;
	}

	public void setVersion(int version)
	{
		m_nVersion = version ;
	}

	public void setDidPasswordChange(boolean didPasswordChange)
	{
		m_didPasswordChange = didPasswordChange ;
	}

	public boolean getDidPasswordChange()
	{
		return m_didPasswordChange ;
	}

	public byte[] getGuid()
	{
		return m_Guid ;
	}

	public void setGuid(byte[] guid)
	{
		m_Guid = guid ;
	}

	public java.util.Date getLastSyncDate()
	{
		return m_ModificationDate ;
	}

	public void setModificationDate(java.util.Date modificationDate)
	{
		m_ModificationDate = modificationDate ;
	}

	public byte[] getSalt()
	{
		return m_Salt ;
	}

	public void setSalt(byte[] salt)
	{
		m_Salt = salt ;
	}

	public String getCaption()
	{
		return m_sCaption ;
	}

	public void setCaption(String caption)
	{
		m_sCaption = caption ;
	}
	
	public boolean getNoPassword()
	{
		// A botPswdType record must carry at least one byte. A value of 2 in its first byte marks
		// the wallet as having no password.
		Iterator<CUnknownObject> itr = unknownHeaderObjects.iterator();
		while ( itr.hasNext() )
		{
			CUnknownObject currObject = itr.next();
			// extended header object flagged as having no password
			if ( currObject.getType () == CBaseObject.EFileObjectType.botPswdType
					&& currObject.getData()[0] == 2 )
				return true;
		}
		return false;
	}

	/**
	 * WriteToStream writes the unencrypted headers to a stream.
	 * 
	 * @throws IOException
	 */
	public void WriteToStream(CswDataOutputStream oSwUnStream) throws IOException
	{
		oSwUnStream.writeLEInt(getVersion()) ;
		// The count is the six fixed records written below plus each kept record, e.g. two kept
		// records give 8. Adding or removing a fixed record means changing the 6.
		oSwUnStream.writeLEInt(unknownHeaderObjects.size() + 6) ;

		CObjectHeader oHeader = new CObjectHeader(getGuid().length, CBaseObject.EFileObjectType.botGuid) ;
		oHeader.SaveToFile(oSwUnStream) ;
		oSwUnStream.write(getGuid()) ;

		// The caption size is two bytes per character plus the four-byte length prefix, e.g.
		// "Home" gives 4*2+4 = 12.
		CObjectHeader oHeader1 = new CObjectHeader(getCaption().length() * CSafeWalletConsts.CHARACTER_SIZE + CSafeWalletConsts.STRING_LENGTH_CONTAINER_SIZE,
				CBaseObject.EFileObjectType.botCaption) ;
		oHeader1.SaveToFile(oSwUnStream) ;
		oSwUnStream.writeString(getCaption()) ;

		CObjectHeader oHeader2 = new CObjectHeader(CSafeWalletConsts.DATE_SIZE,
				CBaseObject.EFileObjectType.botModificationDate) ;
		oHeader2.SaveToFile(oSwUnStream) ;
		oSwUnStream.writeDate(getLastSyncDate()) ;

		CObjectHeader oHeader3 = new CObjectHeader(CSafeWalletConsts.BOOL_SIZE,
				CBaseObject.EFileObjectType.botPswdModifiedSinceLastSync) ;
		oHeader3.SaveToFile(oSwUnStream) ;
		oSwUnStream.writeBoolean(getDidPasswordChange()) ;

		// The salt record always declares 16 bytes, whatever the array length, which matches the
		// 16-byte read in LoadFromStream.
		CObjectHeader oHeader4 = new CObjectHeader(16, CBaseObject.EFileObjectType.botSalt) ;
		oHeader4.SaveToFile(oSwUnStream) ;
		oSwUnStream.write(getSalt()) ;

		CObjectHeader oHeader5 = new CObjectHeader(getLastViewedGuid().length,
				CBaseObject.EFileObjectType.botLastActiveItemGuid) ;
		oHeader5.SaveToFile(oSwUnStream) ;
		oSwUnStream.write(getLastViewedGuid()) ;
		
		// Kept records go last, each with its original type and a size taken from its stored
		// bytes.
		writeUnknownObjects(oSwUnStream, unknownHeaderObjects) ;

		oSwUnStream.flush() ;
	}

	private void writeUnknownObjects(CswDataOutputStream swoStream, Vector<CUnknownObject> Objects) throws IOException
	{
		int nSize = Objects.size() ;

		for ( int i = 0; i < nSize; i++ )
		{
			Objects.elementAt(i).WriteToStream(swoStream) ;
		}
	}

	public void LoadFromStream(InputStream iStream) throws IOException
	{

		// Wraps the raw stream so the little-endian and string readers are available.
		LoadFromStream(new CswDataInputStream(iStream)) ;
	}

	public void LoadFromStream(CswDataInputStream iSwUnStream) throws IOException
	{
		int nNumOfChild ;

		m_nVersion = iSwUnStream.readLEInt() ;
		// Records may come in any order, since each is handled by its type.
		nNumOfChild = iSwUnStream.readLEInt() ;
		for ( int i = 0; i < nNumOfChild; i++ )
		{
			CObjectHeader oHeader = CObjectHeader.LoadFromStream(iSwUnStream) ;
			switch( oHeader.getType() )
			{
				// The GUID, salt and last-viewed GUID are read as exactly 16 bytes, whatever size
				// the header gives.
				case CBaseObject.EFileObjectType.botGuid:		// GUID
					m_Guid = new byte[16] ;
					iSwUnStream.readFully(m_Guid) ;
					break ;
				case CBaseObject.EFileObjectType.botCaption:	// caption
					setCaption(iSwUnStream.readString()) ;
					break ;
				case CBaseObject.EFileObjectType.botModificationDate:		// last sync date
					m_ModificationDate = iSwUnStream.readDate() ;
					break ;
				case CBaseObject.EFileObjectType.botSalt:		// salt
					m_Salt = new byte[16] ;
					iSwUnStream.readFully(m_Salt) ;
					break ;
				case CBaseObject.EFileObjectType.botPswdModifiedSinceLastSync:	// password changed flag
					m_didPasswordChange = iSwUnStream.readBoolean() ;
					break ;
				case CBaseObject.EFileObjectType.botLastActiveItemGuid:	// last viewed folder
					m_LastViewedGuid = new byte[16] ;
					iSwUnStream.readFully(m_LastViewedGuid) ;
					break ;
				default:
					// Any other record is read whole by its header size and appended. The list is
					// not cleared first, so loading twice into one instance adds to it.
					unknownHeaderObjects.addElement(new CUnknownObject(iSwUnStream, oHeader)) ;
					break ;
			}
		}
	}

}
