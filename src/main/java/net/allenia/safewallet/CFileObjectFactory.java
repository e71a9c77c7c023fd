package net.allenia.safewallet;

/**
 * Maps a stored type tag to a new empty object. Tags not listed yield null.
 */
public class CFileObjectFactory
{
	static public CFileObject getFileObject(final int nType)
	{
		CFileObject oFileObject = null;

		switch (nType)
		{
		case 3:
			oFileObject = new CFolder();
			break;
		case 4:
			oFileObject = new CCard();
			break;

		case 21:
			oFileObject = new CFolderWebsiteLogins();
			break;
		case 22:
			oFileObject = new CCardWebsiteLogin();
			break;
		}

		return oFileObject;
	}
}
