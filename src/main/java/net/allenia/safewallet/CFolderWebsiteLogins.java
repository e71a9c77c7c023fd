/*
 * Folder variant for website logins: getType and StorageObjectType report botFolderWebsiteLogins.
 * Its builders ask CFileObjectFactory for website-login folders and cards, which the factory maps
 * to CFolderWebsiteLogins and CCardWebsiteLogin, so a tree built from here keeps those types.
 */
package net.allenia.safewallet;

import javax.crypto.SecretKey;

/**
 * Folder that holds website login folders and cards.
 */
public class CFolderWebsiteLogins extends CFolder
{

	CFolderWebsiteLogins()
	{
	}

	public CFolderWebsiteLogins(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors
	{
		LoadFromStream(swiFile, oKey);
	}

	@Override
	public int getType()
	{
		// SaveToStream tags the outer header with this code, and Clone passes it to the factory,
		// which maps it back to this class.
		return EFileObjectType.botFolderWebsiteLogins;
	}

	@Override
	public byte StorageObjectType()
	{
		return EFileObjectType.botFolderWebsiteLogins;
	}

	@Override
	public CFolderWebsiteLogins getNewFolder()
	{
		CFolderWebsiteLogins folder = (CFolderWebsiteLogins)CFileObjectFactory.getFileObject(
				EFileObjectType.botFolderWebsiteLogins);
		folder.setCaption("NewFolder");
		folder.setIconIndex(EObjectIconIndexes.oiiFOLDER_ICON_IDX);
		return folder;
	}

	@Override
	public CFolder AddFolder(String caption)
	{
		CFolder folder = (CFolder)CFileObjectFactory.getFileObject(EFileObjectType.botFolderWebsiteLogins);
		folder.setCaption(caption == null ? "NewFolder" : caption);
		folder.setIconIndex(EObjectIconIndexes.oiiFOLDER_ICON_IDX);
		return this.Add(folder) ? folder : null;
	}

	@Override
	public CCard AddCard(String name, String caption)
	{
		// The factory returns a CCardWebsiteLogin for botCardWebsiteLogin; the card gets icon
		// index 1.
		CCard card = (CCard)CFileObjectFactory.getFileObject(EFileObjectType.botCardWebsiteLogin);
		card.setCaption(name == null ? "NewCard" : name);
		card.setIconIndex(1);
		return this.Add(card) ? card : null;
	}

}
