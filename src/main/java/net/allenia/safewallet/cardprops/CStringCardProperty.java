/*
 * Base for text properties: the value lives in m_value, Validate accepts any text, and file I/O
 * goes through the stream's string methods.
 */
package net.allenia.safewallet.cardprops;

import java.io.IOException;

import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CswDataInputStream;
import net.allenia.safewallet.CswDataOutputStream;
import net.allenia.safewallet.EAppErrors;

public class CStringCardProperty extends CCardProperty {

	public CStringCardProperty() {
		m_Flags = 0;
	}
	
	@Override public int getType() { return EFileObjectType.botCpString; }

	@Override public int getValSize() {
		// Example: "abc" gives 3*2+4 = 10.
		return ((m_value.length())*2+4);//double pour le caractères unicode
	}
	@Override protected boolean Validate() {
		return true;
	}

	@Override protected void CopyInt(CCardProperty copyProperty) {
	}

	@Override protected void CloneInt(CCardProperty copyProperty) {
	}

    @Override protected void SaveValToFile(CswDataOutputStream swoFile)
    		throws IOException {
    	swoFile.writeString(m_value);
    	swoFile.flush();
	}

    @Override protected void LoadFromFileVersion1(CswDataInputStream swiFile)
    		throws EAppErrors {
    	
    	// A virgin property reads nothing, so m_value and the stream position stay as they were.
    	if (getIsVirginFlag()) return;

    	try {
			m_value = swiFile.readString();
		} catch (IOException e) {
			throw new EAppErrors(EAppErrors.aeFAILED_READ_STRING, e);
		}
	}
}
