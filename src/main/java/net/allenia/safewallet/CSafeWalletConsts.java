package net.allenia.safewallet;

public class CSafeWalletConsts
{
	static final int	CHARACTER_SIZE						= 2 ;		// Number of bytes in a char
	static final int	DATE_SIZE									= 4 ;													// Number of bytes in a date
	static final int	BOOL_SIZE									= 1 ;													// Number of bytes in a bool
	/**
	 * Bytes in the length prefix written before each string's characters.
	 */
	static final int	STRING_LENGTH_CONTAINER_SIZE	= 4 ;
}
