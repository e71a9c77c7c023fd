/*
 * Maps a stored type code to a new, empty CFileObject subclass (folder, card, website-login folder
 * or website-login card); any other code yields null.
 */
package net.allenia.safewallet;

public class CFileObjectFactory
{
	static public CFileObject getFileObject(final int nType)
	{
		CFileObject oFileObject = null;

		switch (nType)
		{
		case CBaseObject.EFileObjectType.botFolder:
			oFileObject = new CFolder();
			break;
		case CBaseObject.EFileObjectType.botCard:
			oFileObject = new CCard();
			break;

		case CBaseObject.EFileObjectType.botFolderWebsiteLogins:
			oFileObject = new CFolderWebsiteLogins();
			break;
		case CBaseObject.EFileObjectType.botCardWebsiteLogin:
			oFileObject = new CCardWebsiteLogin();
			break;
		}

		return oFileObject;
	}
}
