package net.allenia.safewallet.search;

import java.util.Locale;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CCardProperty;

/**
 * A card qualifies when its caption or one of its non-empty property values holds the search
 * string, ignoring case.
 */
public class CNormalSearch extends CSearchStringChecker
{
	public boolean doesCardQualify(CCard oCard)
	{
		String sSearch = m_sSearchString.toLowerCase(Locale.getDefault());
		if (contains(oCard.getCaption(), sSearch))
			return true;
		for (CCardProperty oProp : oCard.getProperties())
		{
			if (!oProp.isEmpty() && contains(oProp.getRealValue(), sSearch))
				return true;
		}
		return false;
	}

	private static boolean contains(String sValue, String sSearch)
	{
		return sValue != null && sValue.toLowerCase(Locale.getDefault()).contains(sSearch);
	}
}
