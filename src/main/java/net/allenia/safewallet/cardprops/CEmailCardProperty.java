/*
 * Plain string property that differs only in reporting the email type code.
 */
package net.allenia.safewallet.cardprops;

public class CEmailCardProperty extends CStringCardProperty {
	@Override public int getType() { return EFileObjectType.botCpEmail; }
}
