/*
 * Holds a point in time as a decimal string of whole seconds in m_value, and converts it to and
 * from Date for display and file I/O. setDate and getDate scale by 1000 between milliseconds and
 * seconds. setValue turns an empty string into the Integer.MIN_VALUE marker that isEmpty checks
 * for. Subclasses change only the DateFormat handed to getDateString.
 */
package net.allenia.safewallet.cardprops;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CswDataInputStream;
import net.allenia.safewallet.CswDataOutputStream;
import net.allenia.safewallet.EAppErrors;

public class CDateTimeCardProperty extends CCardProperty {

	public CDateTimeCardProperty() {
		m_Flags = 0;
	}
	
	@Override public int getType() {
		return EFileObjectType.botCpDateTime;
	}

	/**
	 * Fixed size of four, the same width as the marker that SaveValToFile writes when the value
	 * cannot be parsed.
	 */
	@Override public int getValSize() {
		return 4;
	}
	
	@Override public boolean isEmpty() {
    	try {
    		// Only the exact marker counts as empty; text that parseInt rejects, including a
    		// number outside the int range, reports not empty.
    		if (Integer.MIN_VALUE == Integer.parseInt(m_value)) return true;
    	} catch (Exception ed) {
    		
    	}
    	return false;
    }

	@Override protected boolean Validate() {
		boolean result = false;
		
		try {
			// Any value that parses as a long passes, so a count of seconds too large for an int
			// is still valid.
			Long.parseLong(m_value);
			result = true;
		} catch (NumberFormatException e) {
			
		}
		
		return result;
	}

	@Override protected void CopyInt(CCardProperty copyProperty) {
	}

	@Override protected void CloneInt(CCardProperty copyProperty) {
	}
	
	/**
	 * Throws NumberFormatException when m_value is not numeric, and SaveValToFile catches exactly
	 * that.
	 */
	public Date getDate() {
		// stored value is in seconds
		return new Date(Long.valueOf(m_value).longValue() * 1000L);
	}
	
	/**
	 * Integer division drops milliseconds: 1500999 is stored as "1500", and getDate then returns
	 * 1500000.
	 */
	public void setDate(long lTime) {
		setValue(Long.toString(lTime / 1000));
	}

	@Override public void setValue(String sValue) {
		// an empty value is stored as Integer.MIN_VALUE
		if ("".equals(sValue)) {
			super.setValue(String.valueOf(Integer.MIN_VALUE));
			
		} else {
			super.setValue(sValue);
		}
	}
    
	@Override public String getRealValue() {
		DateFormat oDateFormat = DateFormat.getDateTimeInstance();
		
		return getDateString(oDateFormat);
	}
    
    protected String getDateString(DateFormat oDateFormat){
    	return oDateFormat.format(getDate());
    }

    @Override protected void SaveValToFile(CswDataOutputStream swoFile)
    		throws IOException {
    	try {
    		swoFile.writeDate(getDate());
    		
    	} catch (NumberFormatException e) {
    		// no parsable value: the four bytes hold the empty value, so the record keeps its size
    		swoFile.writeLEInt(Integer.MIN_VALUE);
    	}
	}

    @Override protected void LoadFromFileVersion1(CswDataInputStream swiFile)
    		throws EAppErrors {
    	
    	// Virgin properties return before reading anything from the stream.
    	if (getIsVirginFlag()) return;

    	Date date;
		try {
			date = swiFile.readDate();
		} catch (IOException e) {
			throw new EAppErrors(EAppErrors.aeFAILED_READ_DATETIME, e);
		}
		// The Date read in milliseconds is converted back to the seconds form that m_value holds.
		m_value = String.valueOf(date.getTime()/1000);
		if (!Validate()) throw new EAppErrors(EAppErrors.aeFAILED_READ_DATETIME);
	}
    
}
