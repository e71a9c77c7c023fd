/*
 * Stores time as seconds like the date-time property, but displays it with the default locale's
 * date-only format.
 */
package net.allenia.safewallet.cardprops;

import java.text.DateFormat;

public class CDateCardProperty extends CDateTimeCardProperty {
	@Override public int getType() { return EFileObjectType.botCpDate; }

	@Override public String getRealValue() {
		DateFormat oDateFormat = DateFormat.getDateInstance();
		
		return getDateString(oDateFormat);
	}

}
