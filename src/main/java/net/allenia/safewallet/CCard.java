/*
 * A card is an ordered list of CCardProperty objects plus a favorite flag, stored as a
 * CFileObject. On save, writeEncryptedObjectsEx adds two encrypted objects: a favorite boolean and
 * a child-objects block holding a little-endian count followed by each property in order. This is
 * why getNumOfEncryptedObjects adds two to the base count. LoadFromFileEncryptedObjectEx reverses
 * the save, choosing the step by header type.
 */
package net.allenia.safewallet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

import net.allenia.safewallet.search.CCardSearchCheck;

public class CCard extends CFileObject
{
	Vector<CCardProperty>	m_properties				= new Vector<CCardProperty>();
	boolean					m_favorite					= false;

	static final int		COUNT_SELF_CHILDREN			= 1; // own children
	static final int		NUM_OF_FIELDS				= 1;
	static final int		FAVORITE_SIZE				= 1;

	public CCard()
	{
	}

	public CCard(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors
	{
		LoadFromStream(swiFile, oKey);
	}

	public int getType()
	{
		return CBaseObject.EFileObjectType.botCard;
	}

	public boolean isFavorite()
	{
		return m_favorite;
	}

	public void setFavorite(boolean value)
	{
		m_favorite = value;
	}

	public void ClearProperties()
	{
		m_properties.clear();
	}

	protected boolean IsAnyDirtyChild()
	{
		Enumeration<CCardProperty> e = m_properties.elements();
		while (e.hasMoreElements())
		{
			CCardProperty prop = e.nextElement();
			if (prop.getIsDirty())
			{
				return true;
			}
		}
		return false;
	}
	
	protected int getNumOfChildrenObjects()
	{
		return m_properties.size();
	}

	/**
	 * Gives the byte size of the child-objects payload: 4 for the count plus each property's
	 * getSize() and 8 more bytes. For example, properties of sizes 10 and 20 give 4 + 18 + 28 =
	 * 50. This size goes into the header written by SaveToFileChildObjects.
	 */
	protected int getSizeOfChildObjects()
	{
		int result = 4;
		Enumeration<CCardProperty> e = m_properties.elements();
		while (e.hasMoreElements())
		{
			CCardProperty prop = e.nextElement();
			result = result + prop.getSize() + 4 + 4;
		}
		return result;
	}

	/**
	 * Returns the card's own vector rather than a copy, so changes made through it change the
	 * card.
	 */
	public Vector<CCardProperty> getProperties()
	{
		return m_properties;
	}

	public void AddProperty(CCardProperty property) throws EAppErrors
	{
		if (property == null)
		{
			throw new EAppErrors(EAppErrors.aeNULL_PROPERTY_NOT_ALLOWED);
		}
		else
		{
			m_properties.addElement(property);
		}
	}

	/**
	 * nLocation must lie between 0 and the current size, because Vector.insertElementAt throws
	 * otherwise.
	 */
	public void insertProperty(CCardProperty property, int nLocation)
			throws EAppErrors
	{
		if (property == null)
		{
			throw new EAppErrors(EAppErrors.aeNULL_PROPERTY_NOT_ALLOWED);
		}
		else
		{
			m_properties.insertElementAt(property, nLocation);
		}
	}

	/**
	 * If the factory returns null, AddProperty rejects it with aeNULL_PROPERTY_NOT_ALLOWED.
	 */
	public void AddProperty(String sName, String sValue, int nType)
			throws EAppErrors
	{
		AddProperty(CCardPropertyFactory.GetProperty(sName, sValue, nType));
	}

	/**
	 * Removes only the first property whose name matches, with two null names counting as equal.
	 * If none matches, it throws aePROPERTY_NOT_FOUND.
	 */
	public void RemoveProperty(String propertyName) throws EAppErrors
	{
		for (int propCounter = 0; propCounter < m_properties.size(); propCounter++)
		{
			String name = m_properties.elementAt(propCounter).getName();
			if (name == propertyName || (name != null && name.equals(propertyName)))
			{
				m_properties.removeElementAt(propCounter);
				return;
			}
		}
		throw new EAppErrors(EAppErrors.aePROPERTY_NOT_FOUND);
	}

	@Override
	protected int getNumOfEncryptedObjects()
	{
		return super.getNumOfEncryptedObjects() + COUNT_SELF_CHILDREN
				+ NUM_OF_FIELDS;
	}

	protected void SaveToFileChildObjects(CswDataOutputStream swoStream)
			throws IOException
	{
		// doesn't call super
		CObjectHeader oHeader;
		oHeader = new CObjectHeader(getSizeOfChildObjects(),
				EFileObjectType.botChildObjects);
		oHeader.SaveToFile(swoStream);
		swoStream.writeLEInt(getNumOfChildrenObjects());
		Enumeration<CCardProperty> e = m_properties.elements();
		while (e.hasMoreElements())
		{
			CCardProperty prop = e.nextElement();
			prop.SaveToFile(swoStream);
		}
	}

	@Override
	protected boolean LoadFromStreamEx(CswDataInputStream swiStream,
			CObjectHeader oHeader, SecretKey oKey)
	{
		switch (oHeader.getType())
		{
		}
		return false;
	}

	@Override
	protected boolean LoadFromFileEncryptedObjectEx(
			CswDataInputStream swiStream, CObjectHeader oHeader)
			throws IOException, EAppErrors
	{
		boolean bHandled = true;
		switch (oHeader.getType())
		{
		case EFileObjectType.botFavoriteCard:
			m_favorite = swiStream.readBoolean();
			break;
		case EFileObjectType.botChildObjects:
			readChildObjects(swiStream);
			break;
		default:
			bHandled = false;
		}
		return bHandled;
	}

	@Override
	public void writeEncryptedObjectsEx(CswDataOutputStream swofile)
			throws IOException, EAppErrors
	{
		WriteBooleanAndHeader(swofile, isFavorite(),
				EFileObjectType.botFavoriteCard);
		SaveToFileChildObjects(swofile);
	}

	protected void readChildObjects(CswDataInputStream swiStream)
			throws EAppErrors, IOException
	{
		int objCount;
		try
		{
			objCount = swiStream.readLEInt();
		}
		catch (IOException e)
		{
			throw new EAppErrors(EAppErrors.aeFAILED_READ_INT, e);
		}
		// Reads exactly objCount objects, and a zero or negative count reads none. Objects that
		// are not properties, including the nulls returned for skipped objects, are consumed but
		// not kept.
		while (objCount-- > 0)
		{
			CBaseObject cardProp = GetObjectFromStream(swiStream,
					null);
			if (cardProp instanceof CCardProperty)
			{
				m_properties.addElement((CCardProperty) cardProp);
			}
		}
	}

	@Override
	public CFileObject Clone()
	{
		// Returns null instead of a partial copy if any property fails to clone.
		CCard clone = (CCard) super.Clone();
		// cloning card state
		clone.setFavorite(isFavorite());
		Enumeration<CCardProperty> e = m_properties.elements();
		CCardProperty propClone;
		while (e.hasMoreElements())
		{
			CCardProperty prop = e.nextElement();
			propClone = prop.Clone();
			if (propClone != null)
			{
				clone.m_properties.addElement(propClone);
			}
			else
			{
				clone = null;
				break;
			}
		}
		return clone;
	}

	/**
	 * Removes the first equal element and marks the card modified since the last sync, even when
	 * the property was not in the list.
	 */
	public void RemoveProperty(CCardProperty property)
	{
		m_properties.removeElement(property);
		setModifiedSinceLastSync(true);
	}

	/**
	 * Swaps prop with its neighbour and returns true. It returns false when moving up from the top
	 * or down from the bottom. For [A, B, C], moving B up removes it at index 1 and reinserts it
	 * at 0, giving [B, A, C]. prop must be in the list, since an index of -1 would reach
	 * removeElementAt.
	 */
	public boolean movePropOrder(CCardProperty prop, boolean up)
	{
		boolean moved = true;
		int nLastIndex = m_properties.indexOf(prop);
		// can we move up/down ?

		if (nLastIndex == 0 && up == true)
		{
			moved = false;
		}
		else if (nLastIndex == m_properties.size() - 1 && up == false)
		{
			moved = false;
		}
		else
		{
			// move up/down
			m_properties.removeElementAt(nLastIndex);
			if (up == true)
			{
				m_properties.insertElementAt(prop, --nLastIndex);
			}
			else
			{
				m_properties.insertElementAt(prop, ++nLastIndex);
			}
		}
		return moved;
	}
	
	@Override
	public CCard[] searchCards(CCardSearchCheck oChecker)
	{
		CCard[] resultCards;
		// Returns null rather than an empty array when this card does not qualify.
		if (oChecker.doesCardQualify(this))
		{
			resultCards = new CCard[] { this };
		}
		else
		{
			resultCards = null;
		}
		return resultCards;
	}
}
