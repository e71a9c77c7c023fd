/*
 * Sorts any CFolder ahead of any CCard; every other pair, including two folders, compares by
 * upper-cased toString text.
 */
package net.allenia.safewallet;

import java.util.Comparator;

public class SortItems
	implements Comparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		if( o1 instanceof CFolder && o2 instanceof CCard ){
			return -1;
		}
		else if( o2 instanceof CFolder && o1 instanceof CCard ){
			return 1;
		}
		return o1.toString().toUpperCase().compareTo( o2.toString().toUpperCase() );
	}
}
