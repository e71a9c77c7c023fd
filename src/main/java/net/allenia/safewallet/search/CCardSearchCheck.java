package net.allenia.safewallet.search;

import net.allenia.safewallet.CCard;

/**
 * Decides whether a card belongs in the result of a search through the wallet.
 */
public interface CCardSearchCheck
{
	public boolean doesCardQualify(CCard oCard);
}
