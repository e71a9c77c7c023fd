/*
 * Numeric property that keeps its value as text, as a string property does. Validate accepts every
 * value, and the value is written and read with the stream's string methods.
 */
package net.allenia.safewallet.cardprops;

import java.io.IOException;

import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CswDataInputStream;
import net.allenia.safewallet.CswDataOutputStream;
import net.allenia.safewallet.EAppErrors;

public class CIntCardProperty extends CStringCardProperty {
	public CIntCardProperty() {
		m_Flags =0;
	}
	
	@Override public int getType() { return EFileObjectType.botCpNumeric; }

	@Override protected boolean Validate() {
		return true;
	}

	@Override protected void CopyInt(CCardProperty copyProperty) {
	}

	@Override protected void CloneInt(CCardProperty copyProperty) {
	}

    @Override protected void SaveValToFile(CswDataOutputStream swofile)
    		throws IOException {
    	swofile.writeString(m_value);
	}

	/**
	 * Unlike the string base, it reads even when the virgin flag is set, and it wraps I/O failures
	 * in the integer read error.
	 */
	@Override protected void LoadFromFileVersion1(CswDataInputStream swiFile)
			throws EAppErrors {
		try {
			m_value = swiFile.readString();
		} catch (IOException e) {
			throw new EAppErrors(EAppErrors.aeFAILED_READ_INT, e);
		}
	}
    
}
