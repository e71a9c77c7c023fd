/*
 * Holds the fields shared by the stored items (GUID, caption, icon index, modification date and
 * sync flag) and converts them to and from a tagged binary record format. SaveToStream buffers two
 * parts and prefixes them with a size-and-type header. The first part comes from writeObjects:
 * plain GUID, date and sync records, plus any preserved unknown records. The second comes from
 * writeEncryptedObjects: caption, icon and subclass records, encrypted with the given key.
 * LoadFromStream reverses this by passing each header to readObjectWithHeader, which opens the
 * encrypted block and hands its inner records to readEncObjectWithHeader. Records that neither
 * this class nor a subclass hook recognises are kept in the two unknown vectors and written back
 * on save.
 */
package net.allenia.safewallet;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

import net.allenia.safewallet.search.CCardSearchCheck;

public abstract class CFileObject extends CBaseObject
{
	protected int m_IconIndex;
	protected String m_Caption;

	/**
	 * Records read but not handled on load, kept as CUnknownObject in read order so that save can
	 * append them again; the first vector holds plain records, the second holds records found
	 * inside the encrypted block.
	 */
	protected Vector m_vUnknownObjects = new Vector();
	protected Vector m_vUnknownEncryptedObjects = new Vector();

	protected byte[] m_Guid;
	protected Date m_LastModificationDate;
	protected boolean m_ModifiedSinceLastSync;

	public CFileObject()
	{
		// A fresh object gets a random GUID and the current time, and is flagged as modified since
		// the last sync.
		this(CFileObject.createGUID(), null, true);
	}

	public CFileObject(final byte[] lGuid, final Date dLastModificationDate, final boolean bModifiedSinceLastSync)
	{
		m_Guid = lGuid;
		m_LastModificationDate = dLastModificationDate;
		m_ModifiedSinceLastSync = bModifiedSinceLastSync;

		// Null arguments fall back to a new GUID and the current time, so both fields are non-null
		// after construction.
		if (m_Guid == null) m_Guid = CFileObject.createGUID();
		if (m_LastModificationDate == null) m_LastModificationDate = Calendar.getInstance().getTime();
	}

	/**
	 * Called by the change-detecting setters; it stamps the current time and raises the sync flag
	 * so the item counts as changed.
	 */
	public void setModified()
	{
		m_LastModificationDate = Calendar.getInstance().getTime();
		m_ModifiedSinceLastSync = true;
	}

	public String getCaption()
	{
		return m_Caption;
	}

	/**
	 * Marks the object modified only on a real change: null to null and equal strings do nothing,
	 * while "A" to null stores null and marks modified.
	 */
	public void setCaption(final String sCaption)
	{
		if (m_Caption == null)
		{
			if (sCaption != null)
			{
				m_Caption = sCaption;
				setModified();
			}
		}
		else
		{
			if (!m_Caption.equals(sCaption))
			{
				m_Caption = sCaption;
				setModified();
			}
		}
	}

	public byte[] getItemGuid()
	{
		return m_Guid;
	}

	/**
	 * This setter and the date and sync setters below do not call setModified, so loading and
	 * cloning can restore values without touching the modification state.
	 */
	public void setItemGuid(final byte[] value)
	{
		m_Guid = value;
	}

	public Date getLastModificationDate()
	{
		return m_LastModificationDate;
	}

	public void setLastModificationDate(Date value)
	{
		m_LastModificationDate = value;
	}

	public boolean getModifiedSinceLastSync()
	{
		return m_ModifiedSinceLastSync;
	}

	public void setModifiedSinceLastSync(final boolean value)
	{
		m_ModifiedSinceLastSync = value;
	}

	public int getIconIndex()
	{
		return m_IconIndex;
	}

	public void setIconIndex(final int value)
	{
		if (m_IconIndex != value)
		{
			m_IconIndex = value;
			setModified();
		}
	}

	public int getSize()
	{
		return -1;
	}

	private void writeUnknownObjects(final CswDataOutputStream swoStream, Vector Objects) throws IOException
	{
		int nSize = Objects.size();

		for (int i = 0; i < nSize; ++i)
		{
			((CUnknownObject)Objects.elementAt(i)).WriteToStream(swoStream);
		}
	}

	static public byte[] createGUID()
	{
		byte[] bGUID = new byte[16];
		UUID uuid = UUID.randomUUID();
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();

		int i = 0;

		// Packs msb big-endian: byte 0 is the top byte of msb and byte 7 is its lowest byte.
		for (i = 0; i < 8; i++)
		{
			bGUID[i] = (byte)(msb >>> 8 * (7 - i));
		}
		// Here 7 - i is negative, but Java masks a long shift count to its low six bits: i = 8
		// gives -8, masked to 56, and i = 15 gives -64, masked to 0, so bytes 8 to 15 hold lsb
		// most significant byte first.
		for (i = 8; i < 16; i++)
		{
			bGUID[i] = (byte)(lsb >>> 8 * (7 - i));
		}

		return bGUID;
	}

	/**
	 * Reads a count and then that many header-tagged objects. Any IOException surfaces as
	 * aeFAILD_TO_INIT_FILEOBJECT_FROM_STREAM.
	 */
	public void LoadFromStream(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors
	{
		int nNumberOfChildObjects = 0;

		try
		{
			// The count gives the number of records that follow; each record starts with an 8-byte
			// CObjectHeader giving its size and type.
			nNumberOfChildObjects = swiFile.readLEInt();

			for (int i = 0; i < nNumberOfChildObjects; i++)
			{
				CObjectHeader oHeader = CObjectHeader.LoadFromStream(swiFile);
				readObjectWithHeader(swiFile, oHeader, oKey);
			}
		}
		catch (IOException ex)
		{
			throw new EAppErrors(EAppErrors.aeFAILD_TO_INIT_FILEOBJECT_FROM_STREAM, ex);
		}
	}

	protected void LoadFromStreamEncryptedObject(CswDataInputStream swiStream, SecretKey oKey, int nSize)
			throws EAppErrors
	{
		CswDataInputStream oUnIn;
		try
		{
			// The record's header size is passed to getUnEncryptedStreamFromStream, and the plain
			// stream it returns repeats the count-then-records layout of the outer level.
			oUnIn = CBaseObject.getUnEncryptedStreamFromStream(swiStream, oKey, nSize);

			int nNumOfObjects = oUnIn.readLEInt();
			for (int iObj = 0; iObj < nNumOfObjects; iObj++)
			{
				CObjectHeader oHeader = CObjectHeader.LoadFromStream(oUnIn);
				readEncObjectWithHeader(oUnIn, oHeader, oKey);
			}
			oUnIn.close();
		}
		catch (IOException e1)
		{
			// Any I/O failure while decrypting or parsing the inner records is reported as
			// aeFAILED_TO_LOAD_ENCRYPTED_CONTENT.
			throw new EAppErrors(EAppErrors.aeFAILED_TO_LOAD_ENCRYPTED_CONTENT, e1);
		}
	}

	private void readObjectWithHeader(CswDataInputStream swiStream, CObjectHeader oHeader, SecretKey oKey) throws IOException,
			EAppErrors
	{
		boolean bWasHandled;
		switch (oHeader.getType())
		{
		case EFileObjectType.botEncryptedBlock:
			// botEncryptedBlock is the encrypted blob. Its inner objects go through
			// readEncObjectWithHeader.
			LoadFromStreamEncryptedObject(swiStream, oKey, oHeader.getSize());
			break;

		case EFileObjectType.botGuid:

			// The GUID record is read as exactly 16 bytes, the length createGUID produces,
			// whatever size its header states.
			byte[] guid = new byte[16];
			swiStream.readFully(guid);
			setItemGuid(guid);
			break;

		case EFileObjectType.botModificationDate:
			setLastModificationDate(swiStream.readDate());
			break;

		case EFileObjectType.botModifiedSinceSync:
			setModifiedSinceLastSync(swiStream.readBoolean());
			break;

		default:
			// Subclasses get first chance at any other type; a false return lets CUnknownObject
			// take the record together with its header.
			bWasHandled = LoadFromStreamEx(swiStream, oHeader, oKey);
			if (!bWasHandled)
			{
				// Unknown objects are kept so that they are written back unchanged
				m_vUnknownObjects.addElement(new CUnknownObject(swiStream, oHeader));
			}
			break;
		}
	}

	private void readEncObjectWithHeader(CswDataInputStream swiStream, CObjectHeader oHeader, SecretKey oKey)
			throws IOException, EAppErrors
	{
		boolean bWasHandled;
		switch (oHeader.getType())
		{
		case EFileObjectType.botCaption:
			// Fields are assigned directly, not through setCaption and setIconIndex, so loading
			// does not call setModified.
			m_Caption = swiStream.readString();
			break;

		case EFileObjectType.botIconIndex:
			m_IconIndex = swiStream.readLEInt();
			break;

		default:
			bWasHandled = LoadFromFileEncryptedObjectEx(swiStream, oHeader);
			if (!bWasHandled)
			{
				// Unknown objects are kept so that they are written back unchanged
				m_vUnknownEncryptedObjects.addElement(new CUnknownObject(swiStream, oHeader));
			}
			break;
		}
	}

	abstract protected boolean LoadFromStreamEx(CswDataInputStream swiStream, CObjectHeader oHeader, SecretKey oKey)
			throws IOException, EAppErrors;

	abstract protected boolean LoadFromFileEncryptedObjectEx(CswDataInputStream InStrm, CObjectHeader Header)
			throws IOException, EAppErrors;

	protected int getNumOfObjects()
	{
		// Four plain records: GUID, modification date, sync flag, and the encrypted block that
		// SaveToStream writes after writeObjects; each preserved unknown record adds one.
		return 4 + m_vUnknownObjects.size();
	}

	protected int getNumOfEncryptedObjects()
	{
		// Caption and icon index plus the preserved unknown encrypted records; a subclass that
		// writes records in writeEncryptedObjectsEx must add them here, so the count that
		// LoadFromStreamEncryptedObject reads back matches.
		return 2 + m_vUnknownEncryptedObjects.size();
	}

	protected void writeObjects(CswDataOutputStream swofile, SecretKey oKey) throws IOException, EAppErrors
	{
		// The count comes first, but the encrypted block it includes is written afterwards by
		// writeEncryptedObjects into the same stream.
		swofile.writeLEInt(getNumOfObjects());

		// For example, a 16-byte GUID gives a header of size 16 and type botGuid, followed by the
		// 16 raw bytes.
		CObjectHeader oItemGuidHeader = new CObjectHeader(getItemGuid().length, EFileObjectType.botGuid);
		oItemGuidHeader.SaveToFile(swofile);
		swofile.write(getItemGuid());

		CObjectHeader oModDateHeader = new CObjectHeader(CSafeWalletConsts.DATE_SIZE,
				EFileObjectType.botModificationDate);
		oModDateHeader.SaveToFile(swofile);
		swofile.writeDate(getLastModificationDate());

		CObjectHeader oSyncHeader = new CObjectHeader(CSafeWalletConsts.BOOL_SIZE,
				EFileObjectType.botModifiedSinceSync);
		oSyncHeader.SaveToFile(swofile);
		swofile.writeBoolean(getModifiedSinceLastSync());

		writeUnknownObjects(swofile, m_vUnknownObjects);
	}

	protected void writeEncryptedObjects(CswDataOutputStream swofile, SecretKey oKey) throws IOException, EAppErrors
	{
		Cipher cipher = CAESAlgKey.getCipher();
		ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
		try
		{
			// The cipher is initialised on each call; its IV is read after init and stored
			// unencrypted in front of the ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, oKey);

			byte[] bIv = cipher.getIV();
			CipherOutputStream cipherOutStream = new CipherOutputStream(outByteStream, cipher);
			CswDataOutputStream oSwStream = new CswDataOutputStream(cipherOutStream);

			oSwStream.writeLEInt(getNumOfEncryptedObjects());
			// getCaption() must be non-null here because its length sizes the header: character
			// count times CHARACTER_SIZE, plus the length prefix.
			CObjectHeader oCaptionHeader = new CObjectHeader(getCaption().length() * CSafeWalletConsts.CHARACTER_SIZE
					+ CSafeWalletConsts.STRING_LENGTH_CONTAINER_SIZE, EFileObjectType.botCaption);
			oCaptionHeader.SaveToFile(oSwStream);
			oSwStream.writeString(getCaption());

			CObjectHeader oIconHeader = new CObjectHeader(4, EFileObjectType.botIconIndex);
			oIconHeader.SaveToFile(oSwStream);
			oSwStream.writeLEInt(getIconIndex());

			writeUnknownObjects(oSwStream, m_vUnknownEncryptedObjects);

			writeEncryptedObjectsEx(oSwStream);
			// Closing the cipher stream flushes the final cipher block, so the buffer size
			// measured below covers the whole ciphertext.
			cipherOutStream.close();

			// The blob header size counts the IV and the ciphertext together; for example, a
			// 16-byte IV with 48 bytes of ciphertext gives 64.
			CObjectHeader oBlobHeader = new CObjectHeader(outByteStream.size() + bIv.length,
					EFileObjectType.botEncryptedBlock);
			oBlobHeader.SaveToFile(swofile);
			swofile.write(bIv);
			swofile.write(outByteStream.toByteArray());
			swofile.flush();
		}
		catch (GeneralSecurityException ex)
		{
			// Both security and I/O failures surface as aeFAILED_TO_SAVE_INTERNAL_KEY.
			Log.e("CWallet", "Cannot save varify key", ex);
			throw new EAppErrors(EAppErrors.aeFAILED_TO_SAVE_INTERNAL_KEY);
		}
		catch (IOException ex)
		{
			Log.e("CWallet", "Cannot save varify key", ex);
			throw new EAppErrors(EAppErrors.aeFAILED_TO_SAVE_INTERNAL_KEY);
		}
	}

	abstract public void writeEncryptedObjectsEx(CswDataOutputStream swofile) throws IOException, EAppErrors;

	public void SaveToStream(CswDataOutputStream swofile, SecretKey oKey) throws IOException, EAppErrors
	{
		// The body is built in memory first because the outer header must carry its byte length;
		// getType() from the subclass supplies the tag.
		ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
		CswDataOutputStream oSwStream = new CswDataOutputStream(outByteStream);
		writeObjects(oSwStream, oKey);
		writeEncryptedObjects(oSwStream, oKey);
		CObjectHeader oHeader = new CObjectHeader(outByteStream.size(), getType());
		oHeader.SaveToFile(swofile);
		swofile.write(outByteStream.toByteArray());
		oSwStream.close();
	}

	public CFileObject Clone()
	{
		// The copy takes this object's caption, date and icon, but gets a new GUID and is flagged
		// as modified since the last sync.
		CFileObject clone = CFileObjectFactory.getFileObject(getType());
		clone.setCaption(getCaption());
		clone.setLastModificationDate(getLastModificationDate());
		clone.setModifiedSinceLastSync(true);
		clone.setIconIndex(getIconIndex());
		clone.setItemGuid(CFileObject.createGUID());

		clone.m_vUnknownObjects = m_vUnknownObjects;
		clone.m_vUnknownEncryptedObjects = m_vUnknownEncryptedObjects;

		return clone;
	}

	@Override
	public String toString()
	{
		return this.getCaption();
	}

	abstract public CCard[] searchCards(CCardSearchCheck oChecker);
}
