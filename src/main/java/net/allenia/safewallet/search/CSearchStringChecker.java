package net.allenia.safewallet.search;

/**
 * A card check driven by a search string the user typed.
 */
public abstract class CSearchStringChecker implements CCardSearchCheck
{
	protected String	m_sSearchString	= "";

	public void setSearchString(String sSearchString)
	{
		m_sSearchString = sSearchString;
	}
}
