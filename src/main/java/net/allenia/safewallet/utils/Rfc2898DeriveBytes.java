package net.allenia.safewallet.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 2898 PBKDF2 with HMAC-SHA1 over the password bytes given.
 */
public class Rfc2898DeriveBytes
{
	private final Mac		mac;
	private final byte[]	salt;
	private final int		iterations;

	public Rfc2898DeriveBytes(byte[] password, byte[] salt, int iterations) throws GeneralSecurityException
	{
		this.mac = Mac.getInstance("HmacSHA1");
		this.mac.init(new SecretKeySpec(password, "HmacSHA1"));
		this.salt = salt;
		this.iterations = iterations;
	}

	/**
	 * The first cb bytes of the derived key: blocks T1, T2, ... each the XOR of the iterated HMACs.
	 */
	public byte[] getBytes(int cb)
	{
		byte[] result = new byte[cb];
		int hLen = mac.getMacLength();
		for (int block = 1, offset = 0; offset < cb; block++, offset += hLen)
		{
			mac.update(salt);
			byte[] u = mac.doFinal(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
			byte[] t = u.clone();
			for (int i = 1; i < iterations; i++)
			{
				u = mac.doFinal(u);
				for (int j = 0; j < hLen; j++)
					t[j] ^= u[j];
			}
			System.arraycopy(t, 0, result, offset, Math.min(hLen, cb - offset));
		}
		return result;
	}
}
