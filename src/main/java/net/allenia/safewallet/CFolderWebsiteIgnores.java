/*
 * Changes only the type codes of CFolder: getType and StorageObjectType report
 * botFolderWebsiteIgnores, and the folder and card builders pass ignore-specific codes to
 * CFileObjectFactory. Storage, search and child handling stay those of CFolder.
 */
package net.allenia.safewallet;

import javax.crypto.SecretKey;

/**
 * Folder stored under botFolderWebsiteIgnores. Its new folders and cards are requested from the
 * factory under botFolderWebsiteIgnores and botCardWebsiteIgnore.
 */
public class CFolderWebsiteIgnores extends CFolder
{

	CFolderWebsiteIgnores()
	{
	}

	public CFolderWebsiteIgnores(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors
	{
		// Fills the fields through the inherited LoadFromStream, including the child records.
		LoadFromStream(swiFile, oKey);
	}

	@Override
	public int getType()
	{
		// SaveToStream writes this code into the folder's outer header, so the folder is stored
		// under this type.
		return EFileObjectType.botFolderWebsiteIgnores;
	}

	@Override
	public byte StorageObjectType()
	{
		return EFileObjectType.botFolderWebsiteIgnores;
	}

	@Override
	public CFolderWebsiteIgnores getNewFolder()
	{
		CFolderWebsiteIgnores folder = (CFolderWebsiteIgnores)CFileObjectFactory.getFileObject(
				EFileObjectType.botFolderWebsiteIgnores);
		folder.setCaption("NewFolder");
		folder.setIconIndex(EObjectIconIndexes.oiiFOLDER_ICON_IDX);
		return folder;
	}

	@Override
	public CFolder AddFolder(String caption)
	{
		// The caption defaults to "NewFolder" when null, and the folder takes the standard folder
		// icon before Add attaches it; null is returned if Add refuses.
		CFolder folder = (CFolder)CFileObjectFactory.getFileObject(EFileObjectType.botFolderWebsiteIgnores);
		folder.setCaption(caption == null ? "NewFolder" : caption);
		folder.setIconIndex(EObjectIconIndexes.oiiFOLDER_ICON_IDX);
		return this.Add(folder) ? folder : null;
	}

	@Override
	public CCard AddCard(String name, String caption)
	{
		CCard card = (CCard)CFileObjectFactory.getFileObject(EFileObjectType.botCardWebsiteIgnore);
		card.setCaption(name == null ? "NewCard" : name);
		card.setIconIndex(1);
		return this.Add(card) ? card : null;
	}

}
