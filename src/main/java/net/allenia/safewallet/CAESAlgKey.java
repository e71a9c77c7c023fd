/*
 * Turns a password and salt into a 32-byte AES key through Rfc2898DeriveBytes with 10 iterations.
 * It also holds one lazily created AES/CBC/PKCS5Padding Cipher and one SecureRandom, both in
 * static fields shared by all callers.
 */
package net.allenia.safewallet;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.allenia.safewallet.utils.Rfc2898DeriveBytes;

public class CAESAlgKey
{
	static private SecureRandom	random	= new SecureRandom();
	static Cipher				cipher	= null;

	public static final int		AES_KEY_SIZE		= 32;
	public static final String	KEY_TYPE			= "AES";
	public static final int		IV_SIZE				= 16;					// Initialization Vector

	private final int			KEY_ITERATION_COUNT	= 10;
	private SecretKey			key					= null;

	/**
	 * A null password is derived as the empty string, so it still yields a key for the given salt.
	 */
	public CAESAlgKey(String key, byte[] salt)
	{
		if (key == null)
		{
			CreateRijndaelAlgPassword("", salt);
		}
		else
		{
			CreateRijndaelAlgPassword(key, salt);
		}
	}

	/**
	 * The bytes become a String in the platform default charset before they are re-encoded as
	 * UTF-16BE.
	 */
	public CAESAlgKey(byte[] key, byte[] salt)
	{
		CreateRijndaelAlgPassword(new String(key), salt);
	}

	public static SecretKey getRawKey(byte[] byteAry)
	{

		SecretKeySpec spec = new SecretKeySpec(byteAry, KEY_TYPE);
		return spec;
	}

	public SecretKey getKey()
	{
		return key;
	}

	private void CreateRijndaelAlgPassword(String password, byte[] salt)
	{
		byte[] newKey = null;

		try
		{
			// Encoding with UTF-16BE fixes the byte form of the password, so the same password and
			// salt derive the same key on any device.
			byte[] byteArray = password.getBytes("UTF-16BE");
			Rfc2898DeriveBytes oKey = new Rfc2898DeriveBytes(byteArray, salt,
					KEY_ITERATION_COUNT);
			newKey = oKey.getBytes(AES_KEY_SIZE);
		}
		catch (Exception e)
		{
			Log.e("CAesAlgKey", "Error Generating key", e);
		}

		key = getRawKey(newKey);
	}

	/**
	 * Creates the shared cipher once. If getInstance fails, the error is logged, cipher stays null
	 * and a later call tries again.
	 */
	public static void initCipher()
	{
		if (cipher == null)
		{
			try
			{
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			}
			catch (GeneralSecurityException e)
			{
				Log.e("Base Object", "Init Cipher", e);
			}
		}

	}
	
	public static Cipher getCipher()
	{
		initCipher();
		return cipher;
	}
	
	public static SecureRandom getRandom()
	{
		return random;
	}

}
