package net.allenia.safewallet.search;

import net.allenia.safewallet.CCard;

/**
 * Takes the cards marked as favourites.
 */
public class CCardSearchFavorite implements CCardSearchCheck
{
	public boolean doesCardQualify(CCard oCard)
	{
		return oCard.isFavorite();
	}
}
