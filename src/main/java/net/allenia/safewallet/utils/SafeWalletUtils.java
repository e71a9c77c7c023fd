package net.allenia.safewallet.utils;

import java.util.regex.Pattern;

public class SafeWalletUtils {
	public static final int SAFEWALLET_FILENAMEWITHOUTEXTENSION_LENGTH = 32;
	
	/**
	 * Requires exactly 32 hex digits followed by the lowercase extension ".swlt". Because
	 * matches() is used, the whole name must fit the pattern.
	 */
	public static final Pattern validFileName = Pattern.compile("^[0-9A-Fa-f]{" + SAFEWALLET_FILENAMEWITHOUTEXTENSION_LENGTH + "}\\.swlt$");
	
	/**
	 * Checks that the fileName matches the SafeWallet file name pattern
	 */
	public static boolean isValidFile(String fileName) {
		return validFileName.matcher(fileName).matches();
	}
}
