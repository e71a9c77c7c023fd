package net.allenia.safewallet;

import javax.crypto.SecretKey;

/**
 * Folder stored under type 27. Its new folders and cards are requested from the factory under
 * types 27 and 28.
 */
public class CFolderWebsiteIgnores extends CFolder
{

	CFolderWebsiteIgnores()
	{
	}

	/**
	 * Fills this folder from the stream, replacing the random GUID set by the base constructor.
	 */
	public CFolderWebsiteIgnores(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors
	{
		LoadFromStream(swiFile, oKey);
	}

	@Override
	public int getType()
	{
		return 27;
	}

	@Override
	public byte StorageObjectType()
	{
		return 27;
	}

	@Override
	public CFolderWebsiteIgnores getNewFolder()
	{
		CFolderWebsiteIgnores folder = (CFolderWebsiteIgnores)CFileObjectFactory.getFileObject(27);
		folder.setCaption("NewFolder");
		folder.setIconIndex(180);
		return folder;
	}

	@Override
	public CFolder AddFolder(String caption)
	{
		CFolder folder = (CFolder)CFileObjectFactory.getFileObject(27);
		folder.setCaption(caption == null ? "NewFolder" : caption);
		folder.setIconIndex(180);
		return this.Add(folder) ? folder : null;
	}

	@Override
	public CCard AddCard(String name, String caption)
	{
		CCard card = (CCard)CFileObjectFactory.getFileObject(28);
		card.setCaption(name == null ? "NewCard" : name);
		card.setIconIndex(1);
		return this.Add(card) ? card : null;
	}

}
