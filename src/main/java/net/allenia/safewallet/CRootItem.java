/*
 * Models the top-level folder of a wallet or templates file. It adds file-level headers (name,
 * format version, root GUID, last sync date) to CFolder. Loading reads an object count, accepts
 * exactly one folder record and skips the others by header size. It then moves the website ignores
 * and logins folders out of the child map into their own fields. Saving puts non-empty ones back
 * into the map for the write and takes them out again afterwards, so between calls they live only
 * in the fields. Card searches cover both the child map and the logins folder.
 */
package net.allenia.safewallet;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

import net.allenia.safewallet.search.CCardSearchCheck;
import net.allenia.safewallet.utils.SBSHUtils;

/**
 * Root, basicly a folder, which contains the root type, is an abstract class
 *
 */
public abstract class CRootItem extends CFolder
{
	static final int			WEBSITE_FIXED_FOLDER_COUNT			= 2 ;		// # of fixed folders in wallet

	/**
	 * Null until LoadWebsiteLoginsAndIgnoresFromFolders finds a child of this type.
	 */
	protected CFolderWebsiteIgnores	m_WebsiteIgnoresFolder				= null ;
	protected CFolderWebsiteLogins	m_WebsiteLoginsFolder				= null ;

	// Root file headers
	/**
	 * Root file name
	 */
	String						m_rootFileName ;
	/**
	 * Root file format version
	 */
	private int					m_rootFileVersion					= 1 ;
	/**
	 * Root item GUID
	 */
	private byte[]				m_rootGUID ;
	/**
	 * Root last sync date
	 */
	private Date				m_rootLastSyncDate ;

	public CRootItem(String FileName, int nFileVersion, byte[] RootGuid, Date LastSyncDate, byte[] FolderGuid)
	{
		// The folder GUID goes to CFolder, while the root GUID is kept separately below, so the
		// two can differ.
		super(FolderGuid, null, false);
		m_rootFileName = FileName ;
		m_rootFileVersion = nFileVersion ;
		m_rootGUID = RootGuid ;
		m_rootLastSyncDate = LastSyncDate ;
		// A missing root GUID is replaced with one from createGUID().
		if ( m_rootGUID == null )
			m_rootGUID = createGUID() ;
	}
	
	/**
	 * Unlike the other constructor, this relies on CFolder's no-argument constructor and leaves
	 * the file name unset and the file version at 1.
	 */
	public CRootItem( byte[] bGuid, Date dLastSync, String sCaption )
	{
		setCaption ( sCaption );
		m_rootGUID = bGuid ;
		m_rootLastSyncDate = dLastSync ;
		if ( m_rootGUID == null )
			m_rootGUID = createGUID() ;
		// A null sync date is filled with the current time.
		if ( m_rootLastSyncDate == null )
			m_rootLastSyncDate = Calendar.getInstance().getTime() ;
	}

	public CFolder getWebsitesIgnoreFolder()
	{
		return m_WebsiteIgnoresFolder ;
	}

	public CFolder getWebsitesLoginsFolder()
	{
		return m_WebsiteLoginsFolder ;
	}
	
	@Override
	public CCard[] searchCards ( CCardSearchCheck oChecker )
	{
		CCard[] cardsFound = super.searchCards ( oChecker );
		CCard[] cardsFound2 = null;
		// The logins folder is searched on its own because it is not in the child map once it
		// holds anything.
		if ( m_WebsiteLoginsFolder != null )
			cardsFound2 = m_WebsiteLoginsFolder.searchCards ( oChecker );
		// If the folder search gives null, the logins result is returned as is, possibly null. If
		// only the logins search gives null, the folder result is returned. Otherwise both arrays
		// are joined, e.g. 2 cards and 3 cards give 5.
		return cardsFound == null ? cardsFound2 : cardsFound2 == null ? cardsFound : SBSHUtils.concatAll ( cardsFound, cardsFound2 );
	}

	public CRootItem()
	{
		// Passing nulls makes the other constructor assign a new GUID and the current time.
		this ( null, null, null ) ;
	}

	public CFolder getRoot()
	{
		return this ;
	}

	public void setFileName(String sNewFileName)
	{
		m_rootFileName = sNewFileName ;
	}

	public String getFileName()
	{
		return m_rootFileName ;
	}

	public Date getLastSyncDate()
	{
		return m_rootLastSyncDate ;
	}

	public byte[] getRootGUID()
	{
		return m_rootGUID ;
	}

	public int getFileVersion()
	{
		return m_rootFileVersion ;
	}

	/**
	 * If several children share a type, the last one seen wins. Only non-empty special folders are
	 * removed from the map, so an empty one stays as an ordinary child and is also referenced by
	 * its field.
	 */
	private void LoadWebsiteLoginsAndIgnoresFromFolders()
	{

		Enumeration e = m_fileObjects.elements() ;
		while ( e.hasMoreElements() )
		{
			CFileObject obj = ( CFileObject ) e.nextElement() ;
			if ( obj instanceof CFolderWebsiteIgnores )
				m_WebsiteIgnoresFolder = ( CFolderWebsiteIgnores ) obj ;
			else if ( obj instanceof CFolderWebsiteLogins )
				m_WebsiteLoginsFolder = ( CFolderWebsiteLogins ) obj ;
		}

		if ( m_WebsiteIgnoresFolder != null && !m_WebsiteIgnoresFolder.IsEmpty() )
			m_fileObjects.remove(m_WebsiteIgnoresFolder.getItemGuid());

		if ( m_WebsiteLoginsFolder != null && !m_WebsiteLoginsFolder.IsEmpty() )
			m_fileObjects.remove(m_WebsiteLoginsFolder.getItemGuid());
	}

	@Override
	protected void SaveToFileChildObjects ( CswDataOutputStream swofile, SecretKey oKey ) throws IOException, EAppErrors
	{
		// Non-empty special folders are put back under their GUIDs so the parent writes them with
		// the other children. The rescan after the write removes them again.
		if ( m_WebsiteIgnoresFolder != null && !m_WebsiteIgnoresFolder.IsEmpty() )
			m_fileObjects.put(m_WebsiteIgnoresFolder.getItemGuid(), m_WebsiteIgnoresFolder);
		if ( m_WebsiteLoginsFolder != null && !m_WebsiteLoginsFolder.IsEmpty() )
			m_fileObjects.put(m_WebsiteLoginsFolder.getItemGuid(), m_WebsiteLoginsFolder);

		super.SaveToFileChildObjects(swofile, oKey);
		LoadWebsiteLoginsAndIgnoresFromFolders();
	}

	@Override
	public void LoadFromStream(CswDataInputStream swiStream, SecretKey oKey) throws EAppErrors
	{
		CObjectHeader oHeader;
		int i;
		int nNumberOfObjects;
		int walletRootFolderLoaded;

		walletRootFolderLoaded = 0;
		try
		{
			// The count covers all top-level records, not just the folder. E.g. a count of 3 with
			// one folder record and two others loads the folder and skips the other two.
			nNumberOfObjects = swiStream.readLEInt();
		}
		catch ( IOException e )
		{
			throw new EAppErrors(EAppErrors.aeFAILED_READ_INT, e);
		}

		// Records of any type other than botFolder are skipped by their header size, so unknown
		// records do not break loading.
		for ( i = 0; i < nNumberOfObjects; i++ )
		{
			try
			{
				oHeader = CObjectHeader.LoadFromStream(swiStream);

				switch ( oHeader.getType() )
				{
					case EFileObjectType.botFolder:	// wallet root folder
						walletRootFolderLoaded++;
						super.LoadFromStream(swiStream, oKey);
						// Must run after the parent load has filled the child map, since it scans
						// that map.
						LoadWebsiteLoginsAndIgnoresFromFolders();
						break;

					default:
						swiStream.skipBytes(oHeader.getSize());
						break;
				}
			}
			catch ( IOException e )
			{
				throw new EAppErrors(EAppErrors.aeFAILED_READ_WALLET, e);
			}
		}

		// Exactly one wallet root folder is required; none or a duplicate raises
		// aeLOAD_WALLET_INVALID_FILE_FORMAT.
		if ( walletRootFolderLoaded != 1 )
		{
			throw new EAppErrors(EAppErrors.aeLOAD_WALLET_INVALID_FILE_FORMAT);
		}
	}

	/**
	 * Each subclass reports which ERootType value it is.
	 */
	public abstract byte getRootType();
	public static class ERootType
	{
		public static final byte crtWallet 	= 1;
		public static final byte crtTemplates 	= 2;
	}
}
