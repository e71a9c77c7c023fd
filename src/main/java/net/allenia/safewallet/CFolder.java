/*
 * A folder item that holds child file objects in a Hashtable keyed by each child's GUID array, and
 * offers lookup, add, delete, recursive search and deep clone over that tree. On save it appends a
 * botChildObjects record after the base plain records: a count, then each child's full
 * SaveToStream output. On load, LoadFromStreamEx routes that record to readChildObjects, which
 * rebuilds the table. Java arrays hash and compare by reference, so a lookup with a GUID held
 * elsewhere must go through getChildByGuid, which compares contents.
 */
package net.allenia.safewallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

import net.allenia.safewallet.search.CCardSearchCheck;

public class CFolder extends CFileObject
{

	/**
	 * Keys are the children's byte[] GUIDs, compared by reference inside the Hashtable; values are
	 * the CFileObject children.
	 */
	Hashtable m_fileObjects = new Hashtable();

	CFolder()
	{
	}

	CFolder(byte[] lGuid, Date dLastModificationDate, boolean bModifiedSinceLastSync)
	{
		super(lGuid, dLastModificationDate, bModifiedSinceLastSync);
	}

	/**
	 * Reads the folder's own records and, through LoadFromStreamEx, all of its children.
	 */
	public CFolder(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors
	{
		LoadFromStream(swiFile, oKey);
	}

	@Override
	public int getType()
	{
		return EFileObjectType.botFolder;
	}

	public Hashtable getChildObjects()
	{
		return m_fileObjects;
	}

	public byte StorageObjectType()
	{
		return EFileObjectType.botFolder;
	}

	protected void SaveToFileVersion1(CswDataOutputStream swofile)
	{
	}

	@Override
	protected int getNumOfObjects()
	{
		// Adds one for the child-objects record (botChildObjects) that follows the base objects.
		return 1 + super.getNumOfObjects();
	}

	@Override
	protected void writeObjects(CswDataOutputStream swofile, SecretKey oKey) throws IOException, EAppErrors
	{
		super.writeObjects(swofile, oKey);

		SaveToFileChildObjects(swofile, oKey);
	}

	/**
	 * The children are buffered so that the botChildObjects header can carry their total byte
	 * length. Each child writes its own header.
	 */
	protected void SaveToFileChildObjects(CswDataOutputStream swofile, SecretKey oKey) throws IOException, EAppErrors
	{
		ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
		CswDataOutputStream oSwByteStream = new CswDataOutputStream(outByteStream);

		oSwByteStream.writeLEInt(m_fileObjects.size());
		Enumeration e = m_fileObjects.elements();
		while (e.hasMoreElements())
		{
			CFileObject obj = (CFileObject)e.nextElement();
			obj.SaveToStream(oSwByteStream, oKey);
		}
		CObjectHeader oHeader = new CObjectHeader(outByteStream.size(), EFileObjectType.botChildObjects);

		oHeader.SaveToFile(swofile);
		swofile.write(outByteStream.toByteArray());
	}

	protected void readChildObjects(CswDataInputStream swiFile, SecretKey oKey) throws IOException, EAppErrors
	{
		int objCount = swiFile.readLEInt();

		while (objCount > 0)
		{
			--objCount;
			// Results from GetObjectFromStream that are not CFileObject instances are dropped, so
			// the table can end up with fewer children than the stored count.
			CBaseObject fileObject = GetObjectFromStream(swiFile, oKey);
			if (fileObject instanceof CFileObject)
			{
				m_fileObjects.put(((CFileObject)fileObject).getItemGuid(), fileObject);
			}
		}
	}

	@Override
	protected boolean LoadFromStreamEx(CswDataInputStream swiStream, CObjectHeader oHeader, SecretKey oKey)
			throws IOException, EAppErrors
	{
		boolean bWasHandled = true;

		switch (oHeader.getType())
		{
		case EFileObjectType.botChildObjects:
			readChildObjects(swiStream, oKey);
			break;
		default:
			bWasHandled = false;
			break;
		}

		return bWasHandled;
	}

	@Override
	protected boolean LoadFromFileEncryptedObjectEx(CswDataInputStream swiStream, CObjectHeader oHeader)
			throws IOException, EAppErrors
	{
		boolean bWasHandled = true;

		switch (oHeader.getType())
		{
		default:
			bWasHandled = false;
			break;
		}

		return bWasHandled;
	}

	public boolean Add(CFileObject obj)
	{
		boolean bAdded;
		// containsKey matches only when the same GUID array object is already a key; contains
		// checks the values with equals, which catches the same object added twice.
		if (m_fileObjects.containsKey(obj.getItemGuid()) || m_fileObjects.contains(obj))
		{
			bAdded = false;
		}
		else
		{
			m_fileObjects.put(obj.getItemGuid(), obj);
			bAdded = true;
		}
		return bAdded;
	}

	public CFileObject getChildByGuid(byte[] guid)
	{
		CFileObject object;

		Enumeration e = m_fileObjects.keys();
		while (e.hasMoreElements())
		{
			byte[] cmpGuid = (byte[])e.nextElement();
			// Arrays.equals compares contents, so a separate array holding the same 16 bytes still
			// finds the child; the scan is linear in the number of children.
			if (Arrays.equals(cmpGuid, guid))
			{
				object = (CFileObject)m_fileObjects.get(cmpGuid);
				return object;
			}
		}
		return null;
	}

	/**
	 * If a childGuid child found in this element or sub-child then return the folder that contains it Folder is checked
	 * first. if not found try to check the children folders.
	 * 
	 * @param childGuid
	 */
	public CFolder findParentFolder(byte[] childGuid)
	{
		// Depth-first: the direct children are checked first, then each subfolder in table order,
		// and the first hit wins; null means the GUID is not found anywhere below this folder.
		if (getChildByGuid(childGuid) == null)
		{
			CFolder result;

			Enumeration e = m_fileObjects.elements();
			while (e.hasMoreElements())
			{
				CFileObject object = (CFileObject)e.nextElement();
				if (object instanceof CFolder)
				{
					result = ((CFolder)object).findParentFolder(childGuid);
					if (result != null)
					{
						return result;
					}
				}
			}

			return null;
		}
		else
		{
			return this;
		}
	}

	public int getNumOfChildFileObjects()
	{
		return m_fileObjects.size();
	}

	protected boolean IsAnyDirtyChild()
	{
		boolean bDirty = false;

		Enumeration e = m_fileObjects.elements();
		while (e.hasMoreElements())
		{
			CFileObject object = (CFileObject)e.nextElement();
		}
		return bDirty;
	}

	@Override
	public CFileObject Clone()
	{
		// super.Clone gives a new, empty folder of the same type with a fresh GUID; each child is
		// then cloned recursively, so the copies also get fresh GUIDs and are keyed by them.
		CFolder copyFolder = (CFolder)super.Clone();

		Enumeration e = m_fileObjects.elements();
		while (e.hasMoreElements())
		{
			CFileObject obj = (CFileObject)e.nextElement();
			CFileObject objCopy = obj.Clone();
			copyFolder.getChildObjects().put(objCopy.getItemGuid(), objCopy);
		}

		return copyFolder;
	}

	public void DeleteChild(CCard card)
	{
		this.DeleteChild((CFileObject)card);
	}

	public void DeleteChild(CFolder folder)
	{
		this.DeleteChild((CFileObject)folder);
	}

	public void DeleteChild(CFileObject child)
	{
		// The match uses the child's own GUID array object as the key; DeleteChild(byte[]) first
		// resolves a content match to the stored child.
		if (m_fileObjects.containsKey(child.getItemGuid()))
		{
			m_fileObjects.remove(child.getItemGuid());
		}
	}

	public void DeleteChild(byte[] guid)
	{
		CFileObject obj = this.getChildByGuid(guid);
		if (obj != null)
			this.DeleteChild(obj);

	}

	/**
	 * Returns a new folder without adding it to this one; AddFolder both creates and attaches the
	 * folder.
	 */
	public CFolder getNewFolder()
	{
		CFolder folder = (CFolder)CFileObjectFactory.getFileObject(EFileObjectType.botFolder);
		folder.setCaption("NewFolder");
		folder.setIconIndex(EObjectIconIndexes.oiiFOLDER_ICON_IDX);
		return folder;
	}

	public CFolder AddFolder(String caption)
	{
		CFolder folder = (CFolder)CFileObjectFactory.getFileObject(EFileObjectType.botFolder);
		folder.setCaption(caption == null ? "NewFolder" : caption);
		folder.setIconIndex(EObjectIconIndexes.oiiFOLDER_ICON_IDX);
		return this.Add(folder) ? folder : null;
	}

	public CCard AddCard(String name, String caption)
	{
		CCard card = (CCard)CFileObjectFactory.getFileObject(EFileObjectType.botCard);
		card.setCaption(name == null ? "NewCard" : name);
		card.setIconIndex(1);
		return this.Add(card) ? card : null;
	}

	public void writeEncryptedObjectsEx(CswDataOutputStream swofile) throws IOException, EAppErrors
	{
		// A folder has no additional encrypted objects
	}

	/**
	 * Search for cards that matches check condition.
	 * 
	 * @param oChecker
	 *            Object responsible for checking if card contains search string
	 * @return Array of cards that matches criteria
	 */
	public CCard[] searchCards(CCardSearchCheck oChecker)
	{
		CCard[] cardsFound;
		int i;

		// Each child searches its own subtree, so cards are gathered from the whole tree; the
		// result is never null and is empty when nothing matches.
		Vector vFoundCards = new Vector();
		Enumeration e = m_fileObjects.elements();
		while (e.hasMoreElements())
		{
			CFileObject obj = (CFileObject)e.nextElement();
			cardsFound = obj.searchCards(oChecker);
			if (cardsFound != null)
			{
				int nNumOfFound = cardsFound.length;
				for (i = 0; i < nNumOfFound; i++)
				{
					vFoundCards.addElement(cardsFound[i]);
				}
			}
		}

		cardsFound = new CCard[vFoundCards.size()];
		int nSize = vFoundCards.size();
		for (i = 0; i < nSize; ++i)
		{
			cardsFound[i] = (CCard)vFoundCards.elementAt(i);
		}

		return cardsFound;
	}

	/**
	 * Check if folder contains any items. If it is empty return true.
	 */
	public boolean IsEmpty()
	{
		return !(m_fileObjects != null && m_fileObjects.size() > 0);
	}

}
