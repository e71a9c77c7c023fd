/*
 * String property with the phone number type code; everything else is inherited.
 */
package net.allenia.safewallet.cardprops;

public class CPhoneNumberCardProperty extends CStringCardProperty {
	
	@Override public int getType() { return EFileObjectType.botCpPhoneNumber; }
}
