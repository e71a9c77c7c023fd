/*
 * Represents a wallet root protected by two keys: a password key derived with the salt, and a
 * random internal key that encrypts the folder contents. Saving writes a cipher-key record that
 * holds a check prefix and the internal key, encrypted with the password key. It then writes an
 * object count of 1 and the folder data under the internal key. Loading reverses this, so the
 * password key must be set before LoadFromStream. The internal key is known only after the
 * cipher-key record has been read and checked.
 */
package net.allenia.safewallet;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CWallet extends CRootItem
{
	private String filePath = null;	//file path, if file saved as.
	byte[] m_LastViewedGuid;
	private Vector<CUnknownObject> unknownHeaderObjects = new Vector<CUnknownObject>() ; 
	private boolean	 	 		m_didPasswordChange = false ;
	byte[] _salt ;
	
	private SecretKey m_password;
	
	private SecretKey m_InternalKey;
	
	/**
	 * A new wallet gets a fresh salt and internal key, but no password key until setPassword is
	 * called.
	 */
	public CWallet()
	{
		_salt = getRandomSalt() ;
		this.setIconIndex(EObjectIconIndexes.oiiWALLET_ICON_IDX);
		m_InternalKey = getRandomAESKey();
	}
	
	public CWallet(byte[] bGuid, Date dLastSync, String sCaption, byte[] salt, boolean didPassChange, SecretKey oKey, byte[] lastViewedGuid,
			Vector<CUnknownObject> unknownHeaderObjects)
	{
		// Used when loading. The internal key stays unset here and is filled in by
		// LoadInternalKeyFromPassKey.
		super ( bGuid, dLastSync, sCaption );
		_salt = salt;
		setPassword(oKey);
		m_didPasswordChange = didPassChange ;
		m_LastViewedGuid = lastViewedGuid;
		setUnknownHeaderObjects( unknownHeaderObjects );
	}
	
	public String getFilePath()
	{
		return filePath;
	}
	
	public void setFilePath( String filePath )
	{
		this.filePath = filePath;
	}
	
	public boolean didPasswordChange()
	{
		return m_didPasswordChange ;
	}
	
	public void setPasswordChanged(boolean bDidChange)
	{
		m_didPasswordChange = bDidChange ;
	}
	
	public byte[] getLastViewedGuid()
	{
		return m_LastViewedGuid;
	}
	
	public SecretKey getInternalKey()
	{
		return m_InternalKey;
	}

	public byte[] getSalt()
	{
		return _salt;
	}

	/**
	 * Derives the key from whatever salt is stored when this is called, so the salt must be in
	 * place first.
	 */
	public void setPassword ( String sPassword )
	{
		CAESAlgKey oKey = new CAESAlgKey(sPassword, this.getSalt());
		setPassword(oKey.getKey());
	}
	
	public void setPassword(SecretKey cNewKey)
	{
		m_password = cNewKey;
	}

	public SecretKey getPassword() {
		return m_password;
	}

	@Override
	public byte getRootType()
	{
		return CRootItem.ERootType.crtWallet ;
	}


	/**
	 * SaveToStream writes the wallet's contents to a stream.
	 * 
	 * @throws EAppErrors
	 */
	public void SaveToStream(CswDataOutputStream oSwStream) throws EAppErrors
	{
		try
		{
			SaveToFileInternalKeyFromPassKey(oSwStream, getPassword() );

			// The 1 is the object count that CRootItem.LoadFromStream reads before it requires
			// exactly one folder record.
			oSwStream.writeLEInt(1) ;

			super.SaveToStream(oSwStream, getInternalKey());

			
		}
		catch ( IOException e )
		{
			throw new EAppErrors(EAppErrors.aeFAILED_WRITE_WALLET, e);
		}
	}

	/**
	 * LoadFromStream reads the wallet's contents from a stream.
	 * 
	 * @throws EAppErrors
	 */

	public void LoadFromStream(CswDataInputStream swiStream) throws EAppErrors
	{


		LoadInternalKeyFromPassKey(swiStream, getPassword());	// Loads the key used to encrypt the data from the key used to encrypt the key (the users password)

		// Must follow the key load, since the folder contents are decrypted with the internal key
		// that call sets.
		super.LoadFromStream(swiStream, getInternalKey());

	}
	
	private void LoadInternalKeyFromPassKey(CswDataInputStream swiStream, SecretKey walletKey) throws EAppErrors
	{
		byte[] byteArrayVerificationString = new byte[16];
		byte[] keyInternal = new byte[CAESAlgKey.AES_KEY_SIZE];
		try
		{
			CObjectHeader oHeader = CObjectHeader.LoadFromStream(swiStream);
			// Any record other than the cipher key at this position stops the load.
			if( oHeader.getType() != EFileObjectType.botCipherKey)
				throw new EAppErrors(EAppErrors.aeFAILED_TO_LOAD_INTERNAL_KEY);
			
			CswDataInputStream oUnStream = CBaseObject.getUnEncryptedStreamFromStream(swiStream, walletKey, oHeader.getSize());
			
			// The first 16 decrypted bytes are the check prefix.
			oUnStream.readFully(byteArrayVerificationString);
			// A wrong password yields bytes that do not match the prefix, which raises
			// aeFILE_VERIFICATION_STRING_INCORRECT.
			if(!Arrays.equals(byteArrayVerificationString, CDataManager.KEY_PREFIX))
			{
				throw new EAppErrors(EAppErrors.aeFILE_VERIFICATION_STRING_INCORRECT);
			}
			// After the 16 prefix bytes come AES_KEY_SIZE bytes that become the internal key.
			oUnStream.readFully(keyInternal);
			m_InternalKey = CAESAlgKey.getRawKey(keyInternal);
		}
		catch ( IOException e )
		{
			throw new EAppErrors(EAppErrors.aeFAILED_TO_LOAD_INTERNAL_KEY, e);
		}
	}

	private void SaveToFileInternalKeyFromPassKey(CswDataOutputStream swoUnStream, SecretKey walletKey) throws EAppErrors
	{
		Cipher cipher = CAESAlgKey.getCipher();

		
		// The ciphertext is buffered in memory so its length is known before the header is
		// written.
		ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();

		
		try
		{
			// Encrypts with the wallet's stored password key. init produces the IV, which is saved
			// with the record.
			cipher.init(Cipher.ENCRYPT_MODE, this.getPassword());
			byte[] bIv = cipher.getIV();

			
			CipherOutputStream cipherOutStream = new CipherOutputStream(outByteStream, cipher);
			
			CswDataOutputStream oSwStream = new CswDataOutputStream(cipherOutStream);
			
			oSwStream.write(CDataManager.KEY_PREFIX);

			oSwStream.write(this.getInternalKey().getEncoded());

			oSwStream.flush();
			// Closing finishes the cipher and writes its last block, so the buffer size is final
			// only after this.
			cipherOutStream.close();	// Flush and close our cipher streams

			
			// The record size covers IV plus ciphertext, e.g. a 16-byte IV and 48 bytes of
			// ciphertext give 64.
			CObjectHeader oHeader = new CObjectHeader(outByteStream.size()+bIv.length, EFileObjectType.botCipherKey);
			oHeader.SaveToFile(swoUnStream);
			
			// Inside the record, the IV comes before the ciphertext.
			swoUnStream.write(bIv);

			swoUnStream.write(outByteStream.toByteArray(), 0, outByteStream.size());
			
			swoUnStream.flush();
		}
		catch ( GeneralSecurityException e )
		{
			Log.e("CWallet", "Cannot save varify key", e);
			// Both failure kinds are logged and reported with the same error code, without
			// attaching the cause.
			throw new EAppErrors(EAppErrors.aeFAILED_TO_SAVE_INTERNAL_KEY);
		}
		catch ( IOException e )
		{
			Log.e("CWallet", "Cannot save varify key", e);
			throw new EAppErrors(EAppErrors.aeFAILED_TO_SAVE_INTERNAL_KEY);
		}
		
	}
	
	public static byte[] getRandomSalt()
	{
		// Only the length of this array is used. The result is the new 16-byte array returned by
		// generateSeed.
		byte[] salt = new byte[ 16 ] ;
		
        return CAESAlgKey.getRandom().generateSeed(salt.length) ;
	}
	
	public static SecretKey getRandomAESKey()
	{
		byte[] key = new byte[ CAESAlgKey.AES_KEY_SIZE ];
		// AES_KEY_SIZE random bytes are wrapped directly as an AES key.
		key = CAESAlgKey.getRandom().generateSeed(key.length) ;
		return new SecretKeySpec(key, "AES") ;
	}

	public void setUnknownHeaderObjects(Vector<CUnknownObject> unknownHeaderObjects) {
		this.unknownHeaderObjects = unknownHeaderObjects;
	}

	public Vector<CUnknownObject> getUnknownHeaderObjects() {
		return unknownHeaderObjects;
	}
}
