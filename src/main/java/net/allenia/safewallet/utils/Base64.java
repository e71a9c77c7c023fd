/*
 * Wraps java.util.Base64 behind an options-flag interface. Bit 16 (URL_SAFE) selects the URL- and
 * file-safe alphabet for both encoding and decoding; otherwise the standard alphabet is used.
 * Decoding turns the library's IllegalArgumentException on malformed input into an IOException.
 */
package net.allenia.safewallet.utils;

import java.io.IOException;

/**
 * Base64 encoding of byte arrays; the option URL_SAFE (16) takes the URL- and file-safe alphabet.
 */
public class Base64
{
	public final static int	NO_OPTIONS	= 0;
	public final static int	URL_SAFE	= 16;

	public static String encodeBytes(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static String encodeBytes(byte[] source, int options) throws IOException
	{
		// Only the URL_SAFE bit is tested, so options 17, for example, still selects the URL-safe
		// encoder.
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlEncoder().encodeToString(source);
		return encodeBytes(source);
	}

	public static byte[] decode(String s) throws IOException
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options) throws IOException
	{
		try
		{
			if ((options & URL_SAFE) != 0)
				return java.util.Base64.getUrlDecoder().decode(s);
			return java.util.Base64.getDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			// The cause is kept, so the library's own reason for rejecting the input stays
			// reachable.
			throw new IOException("Bad Base64 input", e);
		}
	}
}
