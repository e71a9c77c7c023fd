/*
 * Maps a property type code to a new instance of the matching CCardProperty subclass, returned
 * empty, named and valued, or loaded from a stream. The named and stream variants both go through
 * the type switch. For an unrecognized code they return null instead of throwing.
 */
package net.allenia.safewallet;

import java.io.IOException;

import net.allenia.safewallet.cardprops.CDateCardProperty;
import net.allenia.safewallet.cardprops.CDateTimeCardProperty;
import net.allenia.safewallet.cardprops.CEmailCardProperty;
import net.allenia.safewallet.cardprops.CIntCardProperty;
import net.allenia.safewallet.cardprops.CNoteCardProperty;
import net.allenia.safewallet.cardprops.CPasswordCardProperty;
import net.allenia.safewallet.cardprops.CPhoneNumberCardProperty;
import net.allenia.safewallet.cardprops.CStringCardProperty;
import net.allenia.safewallet.cardprops.CTimeCardProperty;
import net.allenia.safewallet.cardprops.CUpperCaseCardProperty;
import net.allenia.safewallet.cardprops.CWebAddressCardProperty;

public class CCardPropertyFactory {

    /**
     * Private constructor, so only the static methods are used.
     */
    private CCardPropertyFactory()
	{
    }

	public static CCardProperty GetProperty(int nType){

    	CCardProperty newProp;
    	switch (nType) {
		case CBaseObject.EFileObjectType.botCpString:
			newProp=new CStringCardProperty();
			break;
		case CBaseObject.EFileObjectType.botCpNumeric:
			newProp=new CIntCardProperty();
			break;
		case CBaseObject.EFileObjectType.botCpDate:
			newProp=new CDateCardProperty();
			break;
		case CBaseObject.EFileObjectType.botCpTime:
			newProp=new CTimeCardProperty();
			break;
		case CBaseObject.EFileObjectType.botCpDateTime:
			newProp=new CDateTimeCardProperty();
			break;
        case CBaseObject.EFileObjectType.botCpUpperCaseString:
			newProp=new CUpperCaseCardProperty();
            break;
        case CBaseObject.EFileObjectType.botCpPassword:
			newProp=new CPasswordCardProperty();
			break;
        case CBaseObject.EFileObjectType.botCpWebAddress:
			newProp=new CWebAddressCardProperty();
			break;
		case CBaseObject.EFileObjectType.botCpEmail:
			newProp=new CEmailCardProperty();
			break;
		case CBaseObject.EFileObjectType.botCpPhoneNumber:
			newProp=new CPhoneNumberCardProperty();
			break;
        case CBaseObject.EFileObjectType.botCpNote:
			newProp=new CNoteCardProperty();
		    break;
        // Any code not listed yields null, which callers must check.
        default:
			newProp=null;
		}
        return newProp;
    }

	public static CCardProperty GetProperty(String sName,String sValue, int nType){

		CCardProperty newProp=GetProperty(nType);
		
		if (newProp==null){
			newProp=null;


		}
		else
		{
			// Name before value. setValue runs the subclass Validate, and a rejected value leaves
			// the new property's value null.
			newProp.setName(sName);
			newProp.setValue(sValue);
		}
        return newProp;

    }


	public static CCardProperty GetPropertyFromStream(CswDataInputStream swiStream,int nType) throws EAppErrors{
		
		// For an unknown type nothing is read from the stream.
		CCardProperty cardProp=GetProperty(nType);
		
		if (cardProp==null){
			cardProp=null;
		}
		else
		{
			try {
				// Reads the caption and subclass data, so the stream must already be past the size
				// and type fields.
				cardProp.LoadFromFile(swiStream);
			} catch (IOException e) {
				// I/O failures are wrapped in EAppErrors, while EAppErrors thrown by the subclass
				// loader pass through unchanged.
				throw new EAppErrors(EAppErrors.aeFAILD_TO_INIT_PROP_FROM_STREAM,e);
			}
			
		}
		return cardProp;
    }


}
