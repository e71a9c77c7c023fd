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

	/**
	 * Fills this folder from the stream, replacing the random GUID set by the base constructor.
	 */
	public CFolderWebsiteLogins(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors
	{
		LoadFromStream(swiFile, oKey);
	}

	@Override
	public int getType()
	{
		return 21;
	}

	@Override
	public byte StorageObjectType()
	{
		return 21;
	}

	@Override
	public CFolderWebsiteLogins getNewFolder()
	{
		CFolderWebsiteLogins folder = (CFolderWebsiteLogins)CFileObjectFactory.getFileObject(21);
		folder.setCaption("NewFolder");
		folder.setIconIndex(180);
		return folder;
	}

	@Override
	public CFolder AddFolder(String caption)
	{
		CFolder folder = (CFolder)CFileObjectFactory.getFileObject(21);
		folder.setCaption(caption == null ? "NewFolder" : caption);
		folder.setIconIndex(180);
		return this.Add(folder) ? folder : null;
	}

	@Override
	public CCard AddCard(String name, String caption)
	{
		CCard card = (CCard)CFileObjectFactory.getFileObject(22);
		card.setCaption(name == null ? "NewCard" : name);
		card.setIconIndex(1);
		return this.Add(card) ? card : null;
	}

}
