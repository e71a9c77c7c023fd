package net.allenia.safewallet.utils;

import java.util.Arrays;

public class SBSHUtils
{
	/**
	 * One array holding the elements of first, then those of each of the rest, in order.
	 */
	public static <T> T[] concatAll(T[] first, T[]... rest)
	{
		int totalLength = first.length;
		for (T[] array : rest)
			totalLength += array.length;
		T[] result = Arrays.copyOf(first, totalLength);
		int offset = first.length;
		for (T[] array : rest)
		{
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}
}
