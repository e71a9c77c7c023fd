package net.allenia.safewallet;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

import net.allenia.safewallet.st.R;
import net.allenia.safewallet.views.SafeWalletMain;

/*
 * This Class is the class which handles the custom and safewallet templates both. This class is used to load the templates files from the file system into memory
 */

class CTemplatesFolder extends CWallet
{
	private static boolean doesTemplateExist(String sTempateName)
	{
		return false;
	}
	
	@Override
	public byte getRootType()
	{
		return ERootType.crtTemplates;
	} ;

	public CTemplatesFolder(CUnEncryptedHeaders oHeaders, SecretKey oKey)
	{
		super(oHeaders.getGuid(), oHeaders.getLastSyncDate(), oHeaders.getCaption(), oHeaders.getSalt(), oHeaders.getDidPasswordChange(), oKey, oHeaders.getLastViewedGuid(), oHeaders.getUnknownHeaderObjects());
	}

	/**
	 * Any failure, including a missing or unreadable file, ends in null. Callers read null as "no
	 * custom templates".
	 */
	public static CWallet getCustomTemplates() throws EAppErrors
	{

		CWallet cstmTempates = null;
		try
		{
			WalletFile oCustomTemplate = WalletLib.getWalletLib().getCstmTemplates();
			if (oCustomTemplate == null)
			{
				cstmTempates = null;
			}
			else
			{
				cstmTempates = CTemplatesFolder.LoadTemplateFolderFromStream(oCustomTemplate.getWalletInputByteStream());
			}
		}
		catch ( Exception e )
		{
		}

		return cstmTempates;
	}

	/**
	 * Reads the templates bundled as a raw resource, and needs the SafeWalletMain instance to
	 * exist.
	 */
	public static CWallet getSafeWalletTemplates() throws EAppErrors
	{
		InputStream in = SafeWalletMain.getInst().getResources().openRawResource(R.raw.apptmplt);
		try
		{
			return CTemplatesFolder.LoadTemplateFolderFromStream(in);
		}
		finally
		{
			try { in.close(); } catch ( IOException e ) { }
		}
	}

	public static CWallet LoadTemplateFolderFromFile(String fileName) throws EAppErrors
	{
		return null;
	}

	public static CWallet LoadTemplateFolderFromStream(InputStream iStream) throws EAppErrors
	{
		CswDataInputStream iSwStream = new CswDataInputStream(iStream);
		return LoadTemplateFolderFromStream(iSwStream);
	}

	/**
	 * The unencrypted headers are read first because their salt is needed to derive the key from
	 * TEMPLATES_PASS. Only then can the encrypted body be read. An IOException becomes
	 * aeFAILED_OPEN_TEMPLATES_FILE.
	 */
	public static CWallet LoadTemplateFolderFromStream(CswDataInputStream iSwStream) throws EAppErrors
	{
		CUnEncryptedHeaders oHeader = new CUnEncryptedHeaders();

		try
		{
			oHeader.LoadFromStream(iSwStream);
			SecretKey oKey = (new CAESAlgKey(CTemplates.TEMPLATES_PASS, oHeader.getSalt())).getKey();
			CWallet wallet = new CTemplatesFolder(oHeader, oKey);
			wallet.LoadFromStream(iSwStream);

			return wallet;
		}
		catch ( IOException e )
		{
			throw new EAppErrors(EAppErrors.aeFAILED_OPEN_TEMPLATES_FILE);
		}
	}
}
