package net.allenia.safewallet;

import java.util.Arrays;

public class CTemplates
{
	public static final String		TEMPLATES_PASS 						= "SWTemplates" ;		                                              		// Used to encrypt the Templates file

	public static final byte[]		SAFEWALLET_TEMPLATE_GUID	= { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 } ;	// GUID of the safewallet Template
	public static final byte[]		CUSTOM_TEMPLATE_GUID			= { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17 } ;	// GUID of the custom Template "Folder"

	private static CTemplates		inst_Templates								= null ;                                            // Singleton instance of the templates

	CWallet											m_SafeWalletTemplates ;                                                               // The Safewallet templates folder
	CWallet											m_CustomTemplates ;                                                                   // The custom templates folder
	private boolean							bInitialized									= false ;                                                              // True if the templates have been loaded into memory
	private String							strTemplates									= "Templates" ;												              // Caption of the templates
	// Singleton, use getTemplates()
	private CTemplates()
	{
	}

	/**
	 * Created on first call; later calls return the same instance.
	 */
	public static CTemplates getTemplates()
	{
		if ( CTemplates.inst_Templates == null )
		{
			CTemplates.inst_Templates = new CTemplates();
		}
		return CTemplates.inst_Templates;
	}

	/**
	 * Only the two fixed GUIDs above count as templates; any other value, including null, gives
	 * false.
	 */
	public static boolean isTemplate( byte[] walletGUID )
	{
		if ( Arrays.equals( CTemplates.SAFEWALLET_TEMPLATE_GUID, walletGUID ) )
		{
			return true;
		}
		else if ( Arrays.equals( CTemplates.CUSTOM_TEMPLATE_GUID, walletGUID ) )
		{
			return true;
		}
		else
			return false;
	}

	public String getCaption()
	{
		return strTemplates;
	}
	
	public int getIconIndex()
	{
		return EObjectIconIndexes.oiiTEMPLATES_ICON_IDX;
	}
	
	/**
	 * When there is no custom templates file, an empty folder is returned instead of null.
	 */
	public CFolder getCustomTemplatesFolder() throws EAppErrors
	{
		VerifyInit() ;
		if ( m_CustomTemplates == null )
			return new CFolder();
		return m_CustomTemplates;
	}
	
	public CFolder getSafeWalletTemplatesFolder() throws EAppErrors
	{
		VerifyInit() ;

		return m_SafeWalletTemplates;
	}

	/**
	 * Loads both template sets once. The flag is set only after both loads return, so an exception
	 * here means the next call tries again.
	 */
	private void VerifyInit() throws EAppErrors
	{
		if ( bInitialized )
		{
			return;
		}
		m_CustomTemplates = CTemplatesFolder.getCustomTemplates();
		m_SafeWalletTemplates = CTemplatesFolder.getSafeWalletTemplates();
		bInitialized = true;
	}

}
