/*
 * Date-time property displayed with the default locale's time-only format; the seconds-based
 * storage and the file I/O are inherited.
 */
package net.allenia.safewallet.cardprops;

import java.text.DateFormat;

public class CTimeCardProperty extends CDateTimeCardProperty {
	public CTimeCardProperty() {
		m_Flags =0;
	}
	
	@Override public int getType() { return EFileObjectType.botCpTime; }

	@Override public String getRealValue() {
		DateFormat oDateFormat = DateFormat.getTimeInstance();
		
		return getDateString(oDateFormat);
	}
}
